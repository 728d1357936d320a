/*
 * Adapts a list of maps, one per chat row, to main_chat_items views: display name, the sessionId
 * value in the time field, a summary of the latest message and a cached small profile picture.
 * Each map needs non-null friendDisplayName, sessionId, latestMsgBody and friendUserId values,
 * because each is read with toString().
 */
package com.syvenia.talkall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MainchatAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mData;

	public MainchatAdapter(Context context, List<Map<String, Object>> data)
	{
		this.mInflater = LayoutInflater.from(context);
		this.mData = data;
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated on every call; the passed convertView is overwritten, not reused.
		convertView = mInflater.inflate(R.layout.main_chat_items, null);
		ImageView ivUserHead = (ImageView) convertView.findViewById(R.id.mainchat_userhead);
		TextView tvdisplayname = (TextView) convertView.findViewById(R.id.mainchat_displayname);
		TextView tvlasttalktime = (TextView) convertView.findViewById(R.id.mainchat_lasttalktime);
		TextView tvlastmsg = (TextView) convertView.findViewById(R.id.mainchat_lastmessage);
		Map<String, Object> temp = mData.get(position);
		tvdisplayname.setText(temp.get("friendDisplayName").toString());
		tvlasttalktime.setText(temp.get("sessionId").toString());
		String latestMsgBody = temp.get("latestMsgBody").toString();
		int ImageStart = 0;
		int ImageEnd = 0;
		int VoiceStart = 0;
		int VoiceEnd = 0;
		// For body "a.png" (length 5) ImageStart is 1 and suffixImage is ".png", so the row shows
		// [Image]. The voice check takes the four characters before the last four: "clip.m4a.tmp"
		// gives substring(4, 8) = ".m4a" and shows [Voice].
		if (latestMsgBody.length() < 4)
		{
			ImageStart = 0;
		} else
		{
			ImageStart = latestMsgBody.length() - 4;
		}
		ImageEnd = latestMsgBody.length();
		if (latestMsgBody.length() < 8)
		{
			VoiceStart = 0;
		} else
		{
			VoiceStart = latestMsgBody.length() - 8;
		}
		// short messages have no voice suffix; keep the range non-negative
		VoiceEnd = latestMsgBody.length() < 4 ? 0 : latestMsgBody.length() - 4;
		String suffixImage = latestMsgBody.substring(ImageStart, ImageEnd);
		String suffixVoice = latestMsgBody.substring(VoiceStart, VoiceEnd);
		Log.v("suffixVoice", suffixVoice);
		if (suffixImage.equals(".png"))
		{
			tvlastmsg.setText("[Image]");
		} else if (suffixVoice.equals(".m4a"))

		{
			tvlastmsg.setText("[Voice]");
		} else
		{
			tvlastmsg.setText(latestMsgBody);
		}
		// The picture path is savePath + "/profilepic_" + friendUserId + "_small.png"; when
		// decodeFile returns null the head view's background is left unchanged.
		Bitmap bit = BitmapFactory.decodeFile(HttpConnService.getInstance().savePath + "/profilepic_" + temp.get("friendUserId").toString() + "_small.png");

		if (bit != null)
		{

			Drawable drawable = new BitmapDrawable(bit);

			ivUserHead.setBackgroundDrawable(drawable);
		}

		return convertView;
	}
}
