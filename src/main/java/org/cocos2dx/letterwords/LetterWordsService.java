/*
 * Runs in the background as an Android service that keeps a WebSocket connection to a game server
 * and relays traffic between it and the app's UI through broadcasts. The UI sends "open", "send"
 * and "stat_change" commands through a permission-guarded broadcast that CommandReceiver hands to
 * processCommand. Outgoing payloads are re-escaped by utf82Unicode, deflated and sent. Incoming
 * binary frames are gunzipped, parsed as JSON and rebroadcast as "recv"; while the activity is not
 * in the foreground they also raise notifications and are acknowledged back to the server. Closes
 * and errors broadcast "close" and hand off to closeHandler, which retries the open every 3
 * seconds; the static ws and the connected, isActivityOn and user_id fields are shared across
 * these paths.
 */
package org.cocos2dx.letterwords;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.unitt.framework.websocket.WebSocket;
import com.unitt.framework.websocket.WebSocketConnectConfig;
import com.unitt.framework.websocket.WebSocketObserver;
import com.unitt.framework.websocket.simple.SimpleSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

public class LetterWordsService extends Service  implements WebSocketObserver
{
	/**
	 * Handed to bound clients so they can reach this service instance through getService.
	 */
	private LetterWordsBinder mBinder = new LetterWordsBinder();
	public class LetterWordsBinder extends Binder
	{
		LetterWordsService getService()
		{
			return LetterWordsService.this;
		}
	};
	boolean isActivityBind = false;
	boolean isConnected = false;
	
	NotificationManager manager = null;
    /**
     * Posts only while isActivityBind is false. The fixed id 1024 means a new notification
     * replaces one still showing, and FLAG_AUTO_CANCEL removes it once tapped. manager is assigned
     * in onCreate, so this must not run before onCreate.
     */
    public void showNotification(String title, String message)
    {
    	if(!isActivityBind)
    	{
    		Notification notification = new Notification(R.drawable.icon_small, message,
    				                    System.currentTimeMillis());
    		Intent activityintent = new Intent();  
    		activityintent.setClass(this, LetterWords.class);
    		PendingIntent pi = PendingIntent.getActivity(this, 0,activityintent , 0);
    		notification.flags = Notification.FLAG_AUTO_CANCEL;
    		notification.setLatestEventInfo(this, title, message, pi);
            manager.notify(1024, notification);
    	}
    }

	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Matches commands case-insensitively and ignores unknown ones. For "open", an already
	 * connected socket only gets an "open" rebroadcast so the UI learns the state; otherwise the
	 * open runs on a new thread because it does network I/O, which Android forbids on the main
	 * thread.
	 */
	public void processCommand(String command, byte[] payload) throws UnsupportedEncodingException 
	{
		if(command.equalsIgnoreCase("open"))
		{
			if(connected)
			{
				doOpen();
			}
			else
			{
				new Thread(new Runnable() {
					@Override
					public void run() {
						try
						{
							ws.open();
						}
						catch(Exception ex)
						{
							doClose();
							// A failed open broadcasts "close" and starts the 3000 ms retry chain
							// in closeHandler.
							closeHandler.sendMessageDelayed(closeHandler.obtainMessage(), 3000);
						}
					}
				}).start();
			}
		}
		else if(command.equalsIgnoreCase("send"))
		{
			sendMessage(payload);
		}
		else if(command.equalsIgnoreCase("stat_change"))
		{
			// "stat_change" payloads are UTF-8 words: "resume" marks the activity as on, "stop"
			// and "destroy" mark it off, and any other word leaves isActivityOn unchanged.
			String pl = new String(payload, "utf8");
			if(pl.equalsIgnoreCase("resume"))
			{
				isActivityOn = true;
			}
			else if(pl.equalsIgnoreCase("stop"))
			{
				isActivityOn = false;
			}
			else if(pl.equalsIgnoreCase("destroy"))
			{
				isActivityOn = false;
			}
		}
	}
	
	/**
	 * Static so the static closeHandler can reopen the same socket.
	 */
	static WebSocket ws;
	/**
	 * Set true in onOpen and false in doClose; processCommand reads it to skip a redundant open.
	 */
	public boolean connected;
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		CommandReceiver  recevier=  new CommandReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.cocos2dx.letterwords.client");
		recevier.delegate = this;
		// The permission argument means only senders holding that permission can deliver commands
		// to this receiver.
		this.registerReceiver(recevier, filter, "org.cocos2dx.letterwords.permission.WEBSOCKET", null);
		
		manager = (NotificationManager) getSystemService(
             Context.NOTIFICATION_SERVICE);
		
		connected = false;
		
		try
		{
			WebSocketConnectConfig config  = new WebSocketConnectConfig(); 
			List<String> protocols = new ArrayList<String>();
			protocols.add("brain_burst");
			config.setAvailableProtocols(protocols);
			// Offers the single subprotocol "brain_burst", a 1500 ms connect timeout and protocol
			// version 10. If building the config or socket throws, the exception is only printed
			// and ws stays null.
			config.setUrl(new URI("ws://game-server.example:9988/"));
			config.setTimeoutInMillis(1500); 
			config.setWebSocketVersion(WebSocketConnectConfig.WebSocketVersion.Version10);
	
			int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
			if(sdkVersion < Build.VERSION_CODES.GINGERBREAD)
			{
				ws = SimpleSocketFactory.create(config, this);
			}
			else
			{
				ws = SimpleSocketFactory.create(config, this);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}
	
	/**
	 * Opens synchronously on the caller's thread; unlike the other open paths, a failure here
	 * broadcasts "close" but schedules no retry.
	 */
	public void startMyWebSocket()
	{
		try
		{
			ws.open();
		}
		catch(Exception ex)
		{
			doClose();
		}
	}
	
	// reconnects the socket, retrying every 3 seconds on failure
	static Handler closeHandler = new Handler(){
		// Each message starts a thread that calls ws.open; on an exception it posts another
		// message 3000 ms later, so retries continue until an open attempt no longer throws. Later
		// drops are picked up again through onClose and onError.
		public void handleMessage(Message msg)
		{
			new Thread(){
				@Override
				public void run()
				{
					try
					{
						ws.open();
					}
					catch(Exception ex)
					{
						closeHandler.sendMessageDelayed(closeHandler.obtainMessage(), 3000);
					}
				}
			}.start();
		}
	};
	
	/**
	 * Every broadcast uses the same action, and setPackage limits delivery to this app; the "type"
	 * extra tells receivers which event it is.
	 */
	public void doClose()
	{
		connected = false;
		Intent intent = new Intent();  
		Bundle bd = new Bundle();
		bd.putString("message","close");
		bd.putString("type","close");
		intent.putExtras(bd);
		intent.setAction("org.cocos2dx.letterwords.webservice");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	
	public void doOpen()
	{
		Intent intent = new Intent();  
		Bundle bd = new Bundle();
		bd.putString("message","open");
		bd.putString("type","open");
		intent.putExtras(bd);
		intent.setAction("org.cocos2dx.letterwords.webservice");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	/**
	 * Carries the full decompressed JSON text of a server frame.
	 */
	public void doRecvMsg(String message)
	{
		Intent intent = new Intent();  
		Bundle bd = new Bundle();
		bd.putString("message",message);
		bd.putString("type","recv");
		intent.putExtras(bd);
		intent.setAction("org.cocos2dx.letterwords.webservice");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	 // re-encodes escaped three-byte UTF-8 sequences as single unicode escapes
	 public static byte[] utf82Unicode(byte[] payload)
    {
        String msg = new String(payload);
        
        Pattern patterns = Pattern.compile("\\\\u00[0-9A-Z]{2}");
        Matcher matcher = patterns.matcher(msg);
        ArrayList<String> list = new ArrayList<String>();
        while(matcher.find())
        {
            list.add(matcher.group());
        }
        
        if(list.size() > 0 && list.size()%3 == 0)
        {
            for(int i = 0; i < list.size(); i++)
            {
                String srcVal = "";
                String val = list.get(i);
                srcVal += val;
                String numStr = val.substring(4, val.length()) ;
                int num0 = Integer.parseInt(numStr, 16);
                
                // The pre-increments here and below, together with the loop's own increment,
                // advance i by three per pass.
                val = list.get(++i);
                srcVal += val;
                numStr = val.substring(4, val.length()) ;
                int num1 = Integer.parseInt(numStr, 16);

                val = list.get(++i);
                srcVal += val;
                numStr = val.substring(4, val.length()) ;
                int num2 = Integer.parseInt(numStr, 16);

                short uch1 = (short) (((num0 & 0xF) << 4) + ((num1 >> 2) & 0xF));
                short uch0 = (short) (((num1 & 0x3) << 6) + (num2 & 0x3F));

                int pOut = (uch1 << 8) | uch0;
                String destVal = String.format("%04x",pOut);
                destVal = destVal.toUpperCase();
                destVal = "\\u" + destVal ;
                // replace swaps every occurrence of this exact triple, so repeats elsewhere in the
                // text are converted in one pass.
                msg = msg.replace(srcVal, destVal);
            }
            payload = msg.getBytes();
        }
        return payload;
    }

	
	@SuppressLint("DefaultLocale")
	public void sendMessage(byte[] payload)
	{
		try
		{
			// The ready state is checked both before and after sending, because the socket can be
			// closing or become closed by the send; either case broadcasts "close". Exceptions are
			// only printed.
			byte[] data = compress(utf82Unicode(payload));
			if(ws.getReadyState() == WebSocket.WebSocketReadyState.CLOSED || ws.getReadyState() == WebSocket.WebSocketReadyState.CLOSING)
			{
				doClose();
			}
			else
			{
				ws.sendMessage(data);
				if(ws.getReadyState() == WebSocket.WebSocketReadyState.CLOSED || ws.getReadyState() == WebSocket.WebSocketReadyState.CLOSING)
				{
					doClose();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Filled from "user_login" frames and from each acknowledged push; getMatchOppID compares
	 * against it to tell the local player from the opponent.
	 */
	private String user_id = null;
	// get opp name from match
	public String getMatchOppName(JSONObject match)
	{
		// get opp id
		String oppID = getMatchOppID(match);
		// Returns the opponent's user_data nickname, or null when there is no opponent, when the
		// player list has fewer than two entries, or when the opponent has no user_data.
		if(oppID != null)
		{
			JSONArray players = match.getJSONArray("players");
			if(players != null && players.size() >= 2)
			{
				for(int i=0; i<players.size(); ++i)
				{
					JSONObject user = players.getJSONObject(i);
					if(user != null)
					{
						if(user.getString("user_id").equalsIgnoreCase(oppID))
						{
							JSONObject userData = user.getJSONObject("user_data");
							if(userData != null)
							{
								return userData.getString("nickname");
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	public String getMatchOppID(JSONObject match)
	{
		// Returns the first player whose user_id differs case-insensitively from the stored
		// user_id. While user_id is still null that comparison never matches, so the first player
		// is returned.
		JSONArray players = match.getJSONArray("players");
		if(players != null && players.size() >= 2)
		{
			for(int i=0; i<players.size(); ++i)
			{
				JSONObject user = players.getJSONObject(i);
				if(user != null)
				{
					if(!user.getString("user_id").equalsIgnoreCase(user_id))
						{
						return user.getString("user_id");
					}
				}
			}
		}
		return null;
	}
	
	// get opp last play words in match
	public String getOppLastPlayedWords(JSONObject match)
	{
		// Yields a word only when match_data's last_player is the opponent; it then takes the
		// "word" of the final entry in the opponent's played_words list.
		String oppID = getMatchOppID(match);
		if(oppID != null)
		{
			JSONObject match_data = match.getJSONObject("match_data");
			// check if last_player_id is oppID
			JSONObject played_words = match_data.getJSONObject("played_words");
			String lastPlayerID = match_data.getString("last_player");
			if(oppID.equalsIgnoreCase(lastPlayerID))
			{
				// get last played word
				JSONArray words = played_words.getJSONArray(oppID);
				return words.getJSONObject(words.size() - 1).getString("word");
			}
		}
		return null;
	}
	
	/**
	 * Driven by "stat_change" commands; while false, incoming pushes raise notifications and are
	 * acknowledged.
	 */
	private boolean isActivityOn = false;
	
	/**
	 * An undecodable frame makes decompress return null and the frame is dropped. Each parsed
	 * frame is rebroadcast to the UI before its type is checked.
	 */
	@Override
	public void onBinaryMessage(byte[] payload)
	{
		byte[] data = decompress(payload);
		if(data != null)
		{
			String msg = null;
			try
			{
				msg = new String(data, "utf8");
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				return;
			}
			
			JSONObject jMsg = JSON.parseObject(msg);
			doRecvMsg(msg);
			
			String type = null;
			if(jMsg != null)
				type = jMsg.getString("type");
			
			// A "user_login" frame only records the local user id and is never acknowledged.
			if("user_login".equals(type) )
			{
				user_id = jMsg.getJSONObject("user").getString("user_id");
			}
			else if(!isActivityOn) // if activity is not on
			{
				if("invited_match".equals(type)) // invite
				{
					// get match info
					JSONObject match = jMsg.getJSONObject("match");
					String oppName = getMatchOppName(match);
					if(oppName != null)
						showNotification("Invite You", this.getString(R.string.invite_match, oppName));
				}
				else if("join_match".equals(type)) // join match
				{
					JSONObject match = jMsg.getJSONObject("match");
					String oppName = getMatchOppName(match);
					if(oppName != null)
						showNotification("Join Match", this.getString(R.string.join_match, oppName));
				}
				else if("leave_match".equals(type))
				{
					JSONObject match = jMsg.getJSONObject("match");
					String oppName = getMatchOppName(match);
					if(oppName != null)
						showNotification("Leave Match",this.getString(R.string.leave_match, oppName));
				}
				else if("update_match".equals(type)) // update match
				{
					JSONObject match = jMsg.getJSONObject("match");
					String oppName = getMatchOppName(match);
					String words = this.getOppLastPlayedWords(match);
					if(oppName != null && words != null)
						showNotification("You Turn", this.getString(R.string.update_match, oppName, words));
				}
				
				// get msg id
				String push_id = jMsg.getString("push_id");
				String msg_id = jMsg.getString("msg_id");

				// confirm push protocol
				user_id = jMsg.getJSONObject("user").getString("user_id");
				
				// Every frame handled while the activity is off, whatever its type, is
				// acknowledged with its push_id, msg_id, type and user id. Such frames must carry
				// a "user" object, whose id also replaces the stored user_id.
				HashMap sendData = new HashMap();
				sendData.put("push_id", push_id);
				sendData.put("msg_id", msg_id);
				sendData.put("type", type);
				HashMap user = new HashMap();
				user.put("user_id", user_id);
				sendData.put("user", user);
				
				sendMessage(JSON.toJSONString(sendData).getBytes());
			}
		}
	}
	
	/**
	 * A close and an error are handled the same way: broadcast "close", then try to reopen after
	 * 3000 ms.
	 */
	@Override
	public void onClose(int code, String reason, Exception e)
	{
		doClose();
		closeHandler.sendMessageDelayed(closeHandler.obtainMessage(), 3000);
	}

	@Override
	public void onError(Exception e)
	{
		doClose();
		closeHandler.sendMessageDelayed(closeHandler.obtainMessage(), 3000);
	}

	/**
	 * Marks the connection live and tells the UI through an "open" broadcast.
	 */
	@Override
	public void onOpen(String protocol, List<String> availableProtocols)
	{
		connected = true;
		doOpen();
	}
	
	@Override
	public void onPong(String message)
	{
	}

	@Override
	public void onTextMessage(String message)
	{
	}

	/**
	 * Chunk size for the read and write loops in compress and decompress.
	 */
	public static final int BUFFER = 1024;

    // 压缩
    public static byte[] compress(byte[] data)
    {
        // Produces a zlib-format deflate stream by draining the Deflater in BUFFER-sized chunks
        // until it reports finished. If an exception occurs, the original bytes are returned
        // uncompressed. end() releases the Deflater's native memory.
        byte[] output = data;

        Deflater compresser = new Deflater();
        compresser.reset();
        compresser.setInput(data);
        compresser.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        try
        {
            byte[] buf = new byte[BUFFER];
            while (!compresser.finished())
            {
                int i = compresser.deflate(buf);
                bos.write(buf, 0, i);
            }
            output = bos.toByteArray();
        }
        catch (Exception e)
        {
            output = data;
            e.printStackTrace();
        }
        finally
        {
            try
            {
                bos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        compresser.end();
        return output;
    }

    public static byte[] decompress(byte[] data)
    {
        // Expects a GZIP stream, not the zlib format compress writes. Any failure is printed and
        // yields null, which onBinaryMessage treats as a frame to drop.
        byte[] output = null;
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try
        {
            GZIPInputStream gis = new GZIPInputStream(is);
            byte[] desData = new byte[BUFFER];
            int c = 0;
            while(true)
            {
                c = gis.read(desData, 0, BUFFER);
                if(c == -1)
                    break;
                os.write(desData, 0, c);
            }
            gis.close();
            output = os.toByteArray();

            os.flush();
            os.close();
            is.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return output;
    }
    
    /**
     * Reads the "message" bytes and the "command" string from the broadcast extras and passes them
     * to processCommand. Exceptions thrown there, such as a null command, are caught and printed.
     */
    public class CommandReceiver extends BroadcastReceiver
	{
        public LetterWordsService delegate = null;
        
		   @Override
		   public void onReceive(Context context, Intent intent)
		  {
            Bundle bundle = intent.getExtras();
            byte[] bytes = bundle.getByteArray("message");
            try
            {
                new String(bytes, "utf8");
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            
            String cmd = bundle.getString("command");
            
            try
            {
                processCommand(cmd, bytes);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
		  }
	}
}
