/*
 * Shows photos as a grid of square thumbnails, three per row, built once from the photo list into
 * PhotoSet rows. Image loading goes through ImageLoader and is held back while the list scrolls.
 * The adapter is its own scroll listener: going idle calls notifyDataSetChanged, and the row
 * view's tag, which holds the position it was filled for, decides whether getView reloads. Tapping
 * a cell passes that image's file to the CameraFragment's onPictureChanged.
 */
package com.hp.marykay.scenecamera.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.marykay.R;
import com.hp.marykay.scenecamera.fragment.CameraFragment;
import com.hp.marykay.scenecamera.util.BitmapUtil;
import com.hp.marykay.scenecamera.util.ImageLoader;
import com.hp.marykay.scenecamera.util.SizeUtil;

import java.util.LinkedList;
import java.util.List;

public class PhotoAdapter extends BaseAdapter implements OnScrollListener {
	
	static public interface OnLoaded {
		public void process();
	}
	
	/**
	 * One grid row of up to three images; in the last row img2 and img3 may be null.
	 */
	static public class PhotoSet {
		private LuaImage img1;
		private LuaImage img2;
		private LuaImage img3;
		
		public LuaImage getImg1() {
			return img1;
		}

		public LuaImage getImg2() {
			return img2;
		}

		public LuaImage getImg3() {
			return img3;
		}
	}
	
	private Context context;
	private CameraFragment cameraFragment;
	private List<LuaImage> photoes;
	private final List<PhotoSet> items;
	private final SizeUtil sizeUtil;
	private ImageLoader imageLoader;
	private final int imageWidth;
	
	
	/**
	 * True from a scroll starting until the list goes idle; it only changes if this adapter is
	 * registered as the list's scroll listener.
	 */
	private boolean isScrolling;
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
    	// Going idle calls notifyDataSetChanged, so rows left blank during the scroll are rebuilt
    	// and loaded.
    	if(scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
    		isScrolling = false;
    		notifyDataSetChanged();
    	} else {
    		isScrolling = true;
    	}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	private Handler onLoadedHandler;
	public void setHandler(Handler handler) {
		onLoadedHandler = handler;
	}
	
	// Groups the photos into rows of three; the last row may be partial.
	private static List<PhotoSet> build(List<LuaImage> photoes) {
		List<PhotoSet> ret = new LinkedList<PhotoAdapter.PhotoSet>();
		List<String> filenames = new LinkedList<String>();
		
		// Example: 7 photos give set1 = 2 full rows (indices 0-2 and 3-5), then d > 6, so a last
		// row holds index 6 with img2 and img3 null; 0 photos give an empty list.
		int d = photoes.size();
		int set1 = d/3;
		for(int i=0; i<set1; i++) {
			PhotoSet ps = new PhotoSet();
			ps.img1 = photoes.get(i*3);
			ps.img2 = photoes.get(i*3+1);
			ps.img3 = photoes.get(i*3+2);
			if (!filenames.contains(ps.img1.getFileName())) {
				filenames.add(ps.img1.getFileName());
			} else {
				System.out.println(11);
			}
			if (!filenames.contains(ps.img2.getFileName())) {
				filenames.add(ps.img2.getFileName());
			} else {
				System.out.println(11);
			}
			if (!filenames.contains(ps.img3.getFileName())) {
				filenames.add(ps.img3.getFileName());
			} else {
				System.out.println(11);
			}
			ret.add(ps);
		}
		
		if (d > set1*3) {
			PhotoSet ps = new PhotoSet();
			int p = set1*3;
			ps.img1 = photoes.get(p);
			p++;
			if (p<d) {
				ps.img2 = photoes.get(p);
				p++;
			}
			if (p<d) {
				ps.img3 = photoes.get(p);
			}
			ret.add(ps);
		}
		
		return ret;
	}
	
	public PhotoAdapter(Context context, CameraFragment cameraFragment, List<LuaImage> photoes) {
		this.context = context;
		this.cameraFragment = cameraFragment;
		this.photoes = photoes;
		// Rows are built once and items is final, so later changes to the photo list do not show
		// up.
		items = build(photoes);
		sizeUtil = SizeUtil.getInstance(this.context);
		
    	EOSMap deviceInfo = (EOSMap) GlobalSandbox.sandbox().get("$deviceInfo");
    	// Screen width is read as a string from the sandbox's "$deviceInfo" map and parsed; a
    	// missing key or non-numeric value throws here.
    	int screenWidth = Integer.valueOf( (String)deviceInfo.get("device.resolutionWidth") );
    	// Each cell is a third of the width left after two scaled gaps of 2; e.g. width 720 with
    	// getScaledSize(2) returning 3 gives (720 - 6) / 3 = 238, the integer division dropping
    	// any remainder.
    	this.imageWidth = (screenWidth-sizeUtil.getScaledSize(2)*2)/3;
		
		imageLoader = new ImageLoader(RuntimeContext.getCurrentActivity().getApplicationContext());
	}

	@Override
	public int getCount() {
		return items!=null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PhotoSet photoSet= (PhotoSet) getItem(position);
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.scenecamera_photo, null);
		}
		
		ImageView img1 = (ImageView) convertView.findViewById(R.id.img1);
		ImageView img2 = (ImageView) convertView.findViewById(R.id.img2);
		ImageView img3 = (ImageView) convertView.findViewById(R.id.img3);
		
		// While scrolling no images load: a view already filled for this position is returned as
		// is, and any other has its cells hidden and its tag cleared so the idle refresh refills
		// it.
		if (isScrolling) {
			if(!Integer.valueOf(position).equals(convertView.getTag())) {
				img1.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.INVISIBLE);
				img3.setVisibility(View.INVISIBLE);
				convertView.setTag(null);
			}
			return convertView;
		} else {			
			// When idle, a view already filled for this position is returned untouched, so its
			// images are not reloaded.
			if (Integer.valueOf(position).equals(convertView.getTag())) {
				return convertView;
			}
			
			convertView.setTag(Integer.valueOf(position));
			
			// Cells are hidden before loading so a recycled view doesn't show its previous
			// position's images; the null slots of a partial last row are skipped and stay hidden.
			img1.setVisibility(View.INVISIBLE);
			img2.setVisibility(View.INVISIBLE);
			img3.setVisibility(View.INVISIBLE);
			
			imageLoader.displayImage(photoSet.getImg1(), img1);
			if(photoSet.getImg2() != null)
				imageLoader.displayImage(photoSet.getImg2(), img2);
			if(photoSet.getImg3() != null)
				imageLoader.displayImage(photoSet.getImg3(), img3);
			
			img1.getLayoutParams().width = imageWidth;
			img1.getLayoutParams().height = imageWidth;
			
			img2.getLayoutParams().width = imageWidth;
			img2.getLayoutParams().height = imageWidth;
			
			img3.getLayoutParams().width = imageWidth;
			img3.getLayoutParams().height = imageWidth;
		}
		
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				LuaImage img = null;
				// The id of the clicked view picks which image of this row's set goes to the
				// fragment.
				switch(v.getId()) {
				case R.id.img1:
					img = photoSet.img1;
					break;
				case R.id.img2:
					img = photoSet.img2;
					break;
				case R.id.img3:
					img = photoSet.img3;
					break;
				}
				cameraFragment.onPictureChanged(img.getImageFile());
			}
		};
		
		img1.setOnClickListener(listener);
		img2.setOnClickListener(listener);
		img3.setOnClickListener(listener);
		
		convertView.setTag(Integer.valueOf(position));
		
		return convertView;
	}

	private Bitmap load(LuaImage src) {
		Options opts = new Options();  
        opts.inJustDecodeBounds = true;  
        BitmapFactory.decodeFile(src.getPath(), opts);
        Log.i("scenecamera", String.format("w = %s, h = %s", opts.outWidth, opts.outHeight));
        opts.inSampleSize = BitmapUtil.computeSampleSize(opts, -1, 250*250);
        opts.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(src.getPath(), opts);
        Log.i("scenecamera", String.format("w = %s, h = %s", bitmap.getWidth(), bitmap.getHeight()));
        
        return bitmap;
	}
}
