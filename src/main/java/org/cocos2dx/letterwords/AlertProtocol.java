/*
 * Turns a JSON alert description into styled Android text for a title, a message, an optional
 * cancel button and other buttons, and builds the JSON reply sent after a button press.
 * parseProtocol reads the JSON with fastjson and hands each text fragment object to createSSB,
 * which applies color, style, density-scaled size and an asset font as spans over the whole
 * fragment. The reply from responseProtocol reuses the uuid and cancel button stored by
 * parseProtocol. generTestJson builds a sample document of the same shape.
 */
package org.cocos2dx.letterwords;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AlertProtocol {
	/**
	 * Request identifier copied from the incoming JSON and echoed back unchanged in
	 * responseProtocol.
	 */
	public String uuid;
	/**
	 * Null when the JSON has no title key; otherwise every title fragment joined in array order,
	 * each keeping its own spans.
	 */
	public SpannableStringBuilder title;
	public SpannableStringBuilder message;
	public Btn cancelButton;
	/**
	 * Filled from other_buttons in array order; stays empty when that key is absent.
	 */
	public ArrayList<Btn> btns = new ArrayList<Btn>();
	
	/**
	 * One button: its styled label and the index the sender assigned, which comes back as
	 * pressed_button_index when it is clicked.
	 */
	public static class Btn {
		public SpannableStringBuilder title;
		int index;
	}

	public static AlertProtocol parseProtocol(Context activity, String protocol) {
		AlertProtocol ap = new AlertProtocol();
		JSONObject p = JSON.parseObject(protocol);
		ap.uuid = p.getString("uuid");
		int n;
		// Title and message are arrays of fragment objects, so one line of text can mix colors,
		// sizes and fonts.
		if (p.containsKey("title")) {
			ap.title = new SpannableStringBuilder();
			JSONArray titles = p.getJSONArray("title");
			for (n = 0; n < titles.size(); ++n) {
				JSONObject t = titles.getJSONObject(n);
				SpannableStringBuilder rt = createSSB(activity, t);
				ap.title.append(rt);
			}
		}
		if (p.containsKey("message")) {
			ap.message = new SpannableStringBuilder();
			JSONArray messages = p.getJSONArray("message");
			for (n = 0; n < messages.size(); ++n) {
				JSONObject t = messages.getJSONObject(n);
				SpannableStringBuilder rt = createSSB(activity, t);
				ap.message.append(rt);
			}
		}
		
		// When cancel_button is absent, cancelButton stays null: the alert shows without a cancel
		// button and the reply leaves cancel_button_index out.
		if (p.containsKey("cancel_button")) {
			JSONObject cb = p.getJSONObject("cancel_button");
			ap.cancelButton = new Btn();
			// getIntValue gives 0 when index is missing.
			ap.cancelButton.index = cb.getIntValue("index");
			ap.cancelButton.title = createSSB(activity, cb.getJSONObject("string"));
		}
		
		if (p.containsKey("other_buttons")) {
			JSONArray oBtns = p.getJSONArray("other_buttons");
			for (n = 0; n < oBtns.size(); ++n) {
				JSONObject t = oBtns.getJSONObject(n);
				Btn b = new Btn();
				b.index = t.getIntValue("index");
				b.title = createSSB(activity, t.getJSONObject("string"));
				ap.btns.add(b);
			}
		}
		
		return ap;
	}
	
	/**
	 * Builds one fragment from its content text; each optional key adds a span covering the whole
	 * string, from 0 to content.length().
	 */
	public static SpannableStringBuilder createSSB(Context activity, JSONObject json) {
		String content = json.getString("content");
		SpannableStringBuilder rt = new SpannableStringBuilder(content);
		if (json.containsKey("color")) {
			String color = json.getString("color");
			// Color.parseColor accepts names such as black or #RRGGBB strings; EXCLUSIVE_INCLUSIVE
			// lets text appended at the end take the color too.
			rt.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, content.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		if (json.containsKey("shape")) {
			// shape is a Typeface style constant such as Typeface.BOLD, passed straight to
			// StyleSpan.
			rt.setSpan(new StyleSpan(json.getIntValue("shape")), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (json.containsKey("size")) {
			int size = json.getIntValue("size");
			float scale = activity.getResources().getDisplayMetrics().density;
			// size is in dp and rounded to pixels: size 36 at density 2.0 gives 72.5, cast to 72;
			// at density 1.5 it gives 54.5, cast to 54.
			int rSize = (int)(size * scale + 0.5f);
			rt.setSpan(new AbsoluteSizeSpan(rSize), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (json.containsKey("font")) {
			String font = json.getString("font");
			// font is a path inside the app assets, loaded afresh on every call.
			Typeface typeface = Typeface.createFromAsset(activity.getAssets(), font);
			CustomTypefaceSpan cts = new CustomTypefaceSpan("", typeface);
			rt.setSpan(cts, 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return rt;
	}
	
	/**
	 * Shorter form for a whole string in one color and bold, with no size or font.
	 */
	public static SpannableStringBuilder createSSB(String content, String color) {
		SpannableStringBuilder rt = new SpannableStringBuilder(content);
		rt.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, content.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		rt.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return rt;
	}
	
	/**
	 * Sample protocol: one bold title fragment, ten message fragments, a cancel button with index
	 * 0 and three other buttons with an asset font.
	 */
	public static String generTestJson() {
		HashMap<String, Object> protocol = new HashMap<String, Object>();

		ArrayList<Map> title = new ArrayList<Map>();
		HashMap t2 = new HashMap<String, Object>();
		t2.put("content", "Your Turn");
		t2.put("color", "black");
		t2.put("size", 50);
		t2.put("shape", Typeface.BOLD);
		title.add(t2);

		protocol.put("title", title);

		ArrayList<Map> message = new ArrayList<Map>();
		String[] ms = {
				"abc ",
				"def ",
				"code ",
				"fuck ",
				"color ",
				"words ",
				"letter ",
				"activity ",
				"black ",
				"HashMapArraylist"
		};
		for (int i = 0; i < ms.length; ++i) {
			String color = "gray";
			// Even positions (0, 2, 4...) are red and odd ones gray.
			if (i % 2 == 0)
				color = "#FF0000";
			HashMap m = new HashMap<String, Object>();
			m.put("content", ms[i]);
			m.put("color", color);
			m.put("size", 36);
			m.put("shape", Typeface.NORMAL);
			message.add(m);
		}

		protocol.put("message", message);

		HashMap cb = new HashMap<String, Object>();
		cb.put("index", 0);
		HashMap cbt = new HashMap<String, Object>();
		cbt.put("content", "Close");
		cbt.put("color", "black");
		cbt.put("size", 40);
		cbt.put("shape", Typeface.NORMAL);
		cb.put("string", cbt);
		protocol.put("cancel_button", cb);

		protocol.put("uuid", "uuid-uuid");

		ArrayList<Map> otBtns = new ArrayList<Map>();
		String[] bs = {
				"Played Words",
				"Resign Game",
				"Pass Turn"
		};
		for (int i = 0; i < bs.length; ++i) {
			String color = "black";
			HashMap b1 = new HashMap<String, Object>();
			// Indexes start at 1 so none clashes with the cancel button's 0: the sample buttons
			// get 1, 2 and 3.
			b1.put("index", i + 1);
			HashMap bt1 = new HashMap<String, Object>();
			bt1.put("content", bs[i]);
			bt1.put("color", color);
			bt1.put("size", 40);
			bt1.put("shape", Typeface.NORMAL);
			bt1.put("font", "androgynetb.ttf");
			b1.put("string", bt1);
			otBtns.add(b1);
		}
		protocol.put("other_buttons", otBtns);

		return JSON.toJSONString(protocol);
	}
	
	/**
	 * The reply carries uuid and pressed_button_index, plus cancel_button_index, so the receiver
	 * can tell whether the pressed button was the cancel one; pressing Resign Game in the sample
	 * gives pressed 2 and cancel 0.
	 */
	public String responseProtocol(int index) {
		HashMap protocol = new HashMap<String, Object>();
		protocol.put("uuid", uuid);
		protocol.put("pressed_button_index", index);
		if (cancelButton != null)
			protocol.put("cancel_button_index", cancelButton.index);
		return JSON.toJSONString(protocol);
	}
}
