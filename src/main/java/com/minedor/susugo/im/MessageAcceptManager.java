/*
 * Turns each incoming chat message, given as sender, recipient and body strings, into a
 * SusugoMessage and passes it to the single listener held by a lazily created shared instance. A
 * listener must be registered before messages arrive: messageAccept drops any message while none
 * is set, and a new registration replaces the old one. SusugoMessage trims both addresses at '@',
 * sets its type from the body once at construction, and parses the body as JSON again on every
 * field getter.
 */
package com.minedor.susugo.im;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAcceptManager {
	public interface OnMessageAcceptListener {
		public void onMessageAccept(SusugoMessage message);
	}

	public static class SusugoMessage { 
		public static final int SYSTEM = 0;
		public static final int ORDER = 1;
		public static final int PRIVATE = 2;

		public int type = PRIVATE;
		private String from = null;
		String to = null;
		String body = null;

		/**
		 * from, to and body must all be non-null, because contains and the regex match dereference
		 * them; an address such as user@host/res is stored as user.
		 */
		public SusugoMessage(String from, String to, String body) {
			if (from.contains("@"))
				this.setFrom(from.split("@")[0]);
			else
				this.setFrom(from);
			
			if (to.contains("@"))
				this.setTo(to.split("@")[0]);
			else
				this.setTo(to);
			this.body = body;

			// The type is decided only here: a body like {"instancemsgmessage":"x"} becomes ORDER,
			// and anything else, including {"content":"x"}, stays PRIVATE; a later setBody does
			// not change the type.
			if (this.isOrderMsg())
				type = ORDER;
			else
				type = PRIVATE;
		}

		/**
		 * The regex must match the whole body, so it has to start with '{', end with '}' and
		 * contain the word between them; a line break inside the braces prevents a match.
		 */
		public boolean isOrderMsg() {
			Pattern pattern = Pattern
					.compile("^\\{.*instancemsgmessage.*\\}$");
			Matcher m = pattern.matcher(body);
			return m.matches();
		}

		public boolean isPrivateMsg() {
			Pattern pattern = Pattern.compile("^\\{.*content.*\\}$");
			Matcher m = pattern.matcher(body);
			return m.matches();
		}
		
		public String getBody() {
			return this.body;
		}

		public void setBody(String body) {
			this.body = body;
		}

		public String getTo() {
			return this.to;
		}

		public void setTo(String to) {
			this.to = to;
		}

		public String getFrom() {
			return this.from;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public int getType() {
			return this.type;
		}

		public void setType(int type) {
			this.type = type;
		}
		
		/**
		 * Parses the body again on each call; a null body, text that is not a JSON object or a
		 * missing key yields an empty string, with the exception's trace printed. The next three
		 * getters follow the same steps for other keys.
		 */
		public String getContent() {
			String result = "";
			if(this.body == null)
				return result;
			try {
				JSONObject msg = new JSONObject(body);
				result = msg.getString("content");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		public String getUsernickname() {
			String result = "";
			if(this.body == null)
				return result;
			try {
				JSONObject msg = new JSONObject(body);
				result = msg.getString("usernickname");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		public String getUserhead() {
			String result = "";
			if(this.body == null)
				return result;
			try {
				JSONObject msg = new JSONObject(body);
				result = msg.getString("userhead");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		public String getTime2() {
			String result = "";
			if(this.body == null)
				return result;
			try {
				JSONObject msg = new JSONObject(body);
				result = msg.getString("time");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		public String toString() {
			return "SusugoMessage [type=" + type + ", from=" + from + ", to="
					+ to + ", body=" + body + "]";
		}
	}

	public static MessageAcceptManager mInstance = null;
	OnMessageAcceptListener mOnMessageAcceptListener = null;

	private MessageAcceptManager() {
	}

	public static MessageAcceptManager getInstance() {
		if (mInstance == null) {
			mInstance = new MessageAcceptManager();
		}

		return mInstance;
	}

	public void setOnMessageAcceptListener(OnMessageAcceptListener l) {
		mOnMessageAcceptListener = l;
	}

	public void messageAccept(String from, String to, String body, String time) {
		if (mOnMessageAcceptListener != null) {
			SusugoMessage susugoMessage = new SusugoMessage(from, to, body);
			mOnMessageAcceptListener.onMessageAccept(susugoMessage);
		}
	}
}
