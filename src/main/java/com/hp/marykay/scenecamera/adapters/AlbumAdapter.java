/*
 * Lists albums in a scrollable view, one row per album map that carries a "name" and a "photos"
 * list of LuaImage. Each row shows the first photo as its avatar, the album name and a photo
 * count, with every size and margin scaled through SizeUtil. Tapping a row passes that album's
 * photos to the CameraFragment's showPhoto.
 */
package com.hp.marykay.scenecamera.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.marykay.R;
import com.hp.marykay.scenecamera.fragment.CameraFragment;
import com.hp.marykay.scenecamera.util.ImageLoader;
import com.hp.marykay.scenecamera.util.SizeUtil;

import java.util.HashMap;
import java.util.List;

public class AlbumAdapter extends BaseAdapter {
	
	private CameraFragment cameraFragment;
	private Context context;
	/**
	 * Each entry is read for "name" (a String) and "photos" (a List of LuaImage); getView reads
	 * index 0 of the photo list, so each album must hold at least one image.
	 */
	private List<HashMap<String, Object>> albums;

	private ImageLoader imageLoader;
	
	public AlbumAdapter (Context context, CameraFragment cameraFragment, List<HashMap<String, Object>> albums) {
		this.context = context;
		this.cameraFragment = cameraFragment;
		this.albums = albums;
		imageLoader = new ImageLoader(RuntimeContext.getCurrentActivity().getApplicationContext());
	}
	
	@Override
	public int getCount() {
		// A null album list counts as empty rather than throwing.
		return albums!=null ? albums.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SizeUtil sizeUtil = SizeUtil.getInstance(context);
		
		// A recycled row is reused when offered, so everything below is reapplied on every call,
		// or a recycled row would keep the previous album's values.
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.scenecamera_album, null);
		}
		
		final HashMap<String, Object> album = (HashMap<String, Object>) getItem(position);
		
		
        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
		List<LuaImage> photos = (List<LuaImage>) album.get("photos");
		LuaImage defaultImage = photos.get(0);
		Bitmap bm = defaultImage.getThumbnail().getImage();
		Drawable img = new BitmapDrawable(bm);
		avatar.setImageDrawable(img);
		
		// The first photo's thumbnail is set directly above, and the same photo is then also
		// handed to ImageLoader for this view.
		imageLoader.displayImage(photos.get(0), avatar);
		
		View avatarArea = convertView.findViewById(R.id.avatarArea);
		MarginLayoutParams params = (MarginLayoutParams) avatarArea.getLayoutParams();
		// params and getLayoutParams() are the same object here, so width, height and margins all
		// land on one set of layout params; 90 units go through getScaledSize to scale with the
		// screen.
		avatarArea.getLayoutParams().width = sizeUtil.getScaledSize(90);
		avatarArea.getLayoutParams().height = sizeUtil.getScaledSize(90);
		params.setMargins(0, sizeUtil.getScaledSize(12), 0, sizeUtil.getScaledSize(10));
		
		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText((String)album.get("name"));
		params = (MarginLayoutParams) title.getLayoutParams();
		params.setMargins(sizeUtil.getScaledSize(100), sizeUtil.getScaledSize(41), 0, 0);
		
		TextView number = (TextView) convertView.findViewById(R.id.number);
		number.setText(String.valueOf(photos.size() + "张"));
		params = (MarginLayoutParams) number.getLayoutParams();
		params.setMargins(sizeUtil.getScaledSize(100), sizeUtil.getScaledSize(61), 0, 0);
		
		ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
		params = (MarginLayoutParams) arrow.getLayoutParams();
		params.width = sizeUtil.getScaledSize(12);
		params.height = sizeUtil.getScaledSize(20);
		params.setMargins(0, sizeUtil.getScaledSize(45), 0, 0);
		
		// A new listener is attached on each call so a recycled row opens the album it now shows,
		// not the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraFragment.showPhoto((List<LuaImage>)album.get("photos"));
			}
		});
		
		return convertView;
	}
}
