/*
 * Binds a Lua-scriptable UI widget to an Android View. It keeps three copies of the style model:
 * `model` is what scripts edit, `stableModel` is what was last applied to the view, and
 * `attributeModel` is the baseline that `reset` restores. Setters change `model` and call
 * `reload`, which runs `doReload` on the UI thread. `doReload` compares each field with
 * `stableModel` and then relays out the parent, repaints the background or fades alpha. Layout can
 * be suspended and later resumed with a duration, and then frame changes run as animations before
 * an optional Lua end callback fires.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.GradientUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.view.BorderInterFace;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.animtion.Animator;
import com.hp.eos.animtion.AnimatorSet;
import com.hp.eos.animtion.ObjectAnimator;
import com.hp.eos.animtion.ValueAnimator;
import com.hp.eos.luajava.ILuaReference;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.PackedArray;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * 抽象UI控制项目。
 */
public abstract class AbstractUIWidget<TModel extends UIModel> extends AbstractLuaTableCompatible implements
		AbstractWidgetDelegate, LuaTableCompatible, ILuaReference {
	/**
	 * Simple class name of the concrete widget, computed once per instance.
	 */
	protected final String TAG = getClass().getSimpleName();

	/**
	 * UI控制数据模型。
	 */
	protected TModel model;

	/**
	 * Snapshot of the values last pushed to the view; `doReload` and `getAnims` diff `model`
	 * against it and copy each changed field over once applied.
	 */
	protected TModel stableModel;
	/**
	 * Baseline restored by `reset`; it starts as the constructor argument itself and `mark`
	 * replaces it with a clone of the current model.
	 */
	protected TModel attributeModel;

	/**
	 * 视图管理器。
	 */
	protected PageSandbox pageSandbox;

	/**
	 * 该 UI控件所属的Page
	 */
	private Page page;

	/**
	 * 该 UI控件的父ViewWidget
	 */
	private ViewWidget<?> parent;

	/**
	 * 当前对Rect。
	 */
	public ERect currentRect;

	/**
	 * 最近一次测量时父容器的内容尺寸。
	 */
	protected ESize lastParentContentSize;

	/**
	 * Value of `currentRect` when the background was last built; `applyFrame` compares its size
	 * with `currentRect` to decide whether the background must be rebuilt at the new size.
	 */
	private ERect backgroundRect;

	/**
	 * 位置是否是绝对位置。
	 */
	private boolean isAbsolute;

	/**
	 * Last frame handed to `applyViewFrame`, in actual (scaled) units; `getAnims` reads it as the
	 * animation start and `getSnapshot` uses its size.
	 */
	ERect rect;

	/**
	 * Frame the transform matrix in `doResumeLayout` is applied to; `applyFrame` refreshes it
	 * except on the one pass right after a transform.
	 */
	public ERect old_rect;

	/**
	 * Non-null exactly while a touch handler is mounted on the inner view by
	 * `autoMountTouchListener`.
	 */
	private AbstractUIWidget<TModel>.ViewOnTouchListener onTouchListener;
	private LuaState refState;

	/**
	 * Lua registry reference to this widget, `LUA_NOREF` until `setRef` and again after `__gc`.
	 */
	private int ref = LuaState.LUA_NOREF;

	private GlobalSandbox globalSandbox;

	/**
	 * Volatile because it is set from script calls and read inside `reload`, which may run on a
	 * different thread from the UI work it posts.
	 */
	private volatile boolean layoutSuspended;

	/**
	 * Animation duration in milliseconds, set by `doResumeLayout` from its time argument; zero
	 * means frame changes apply instantly.
	 */
	public int childAnmiTime = 0;
	/**
	 * Set by `suspendLayout`; together with a non-zero `childAnmiTime` it routes the next frame
	 * change or alpha change through an animator.
	 */
	public boolean needAnim = false;
	/**
	 * Lua callback to run once the pending frame or alpha change has been applied; each path that
	 * runs it also unrefs it and clears the field.
	 */
	public Object endfunc;

	/**
	 * The background is composed from these four layers by `reloadBackground`, stacked color,
	 * gradient, image, border from bottom to top.
	 */
	protected GradientDrawable borderDrawable;
	protected Drawable colorDrawable;
	protected Drawable imageDrawable;
	protected Drawable gradientDrawable;
	public ScreenScale scale;

	public float oldRotation = 0f;
	public boolean isTransformChange = false;

	/**
	 * Set by `reload` when called during a suspended layout.
	 */
	protected volatile boolean layoutDirty;
	protected String event_id = "";

	/**
	 * Set on the UI thread by `onDestroy`; the animation end listener checks it before touching
	 * the view.
	 */
	boolean isDestory; // 标记 是否已经释放内存
	/**
	 * Guards `createView` so the view is built once.
	 */
	private boolean created = false;

	public boolean isDestory() {
		return isDestory;
	}

	public TModel getModel() {
		return model;
	}

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public PageSandbox getPageSandbox() {
		return pageSandbox;
	}

	public void setPageSandbox(PageSandbox pageSandbox) {
		this.pageSandbox = pageSandbox;
	}

	public AbstractUIWidget<?> getParent() {
		return parent;
	}

	public void setParent(ViewWidget<?> parent) {
		this.parent = parent;
	}

	/**
	 * Rejects null arguments, then clones the model twice so script edits (`model`) and the
	 * applied snapshot (`stableModel`) start equal but separate, while `attributeModel` keeps the
	 * caller's instance. The scale and global sandbox are cached from the page sandbox.
	 */
	public AbstractUIWidget(final TModel model, final PageSandbox pageSandbox) {
		if (model == null)
			throw new NullArgumentException("model");

		if (pageSandbox == null)
			throw new NullArgumentException("pageSandbox");

		this.attributeModel = model;
		try {
			this.model = (TModel) model.clone();
			this.stableModel = (TModel) model.clone();
		} catch (CloneNotSupportedException e) {
		}
		this.pageSandbox = pageSandbox;
		this.scale = pageSandbox.getAppSandbox().scale;
		globalSandbox = pageSandbox.getGlobalSandbox();

	}

	/**
	 * Makes the current model state the baseline that `reset` returns to; clone failures are
	 * ignored and leave the previous baseline.
	 */
	public void mark() {
		try {
			this.attributeModel = (TModel) this.model.clone();
		} catch (Exception e) {

		}
	}

	/**
	 * 获取当前控制的XML代码。
	 * 
	 * @return
	 */
	public String getXml() {
		// The model fills this map with its own attributes, and each entry becomes one attribute
		// of a self-closing tag, e.g. qName `label` with `{id=a}` gives `<label id="a" />`;
		// attribute order follows HashMap iteration.
		HashMap<String, Object> markup = new HashMap<String, Object>();
		model.fillSelfMap(markup);

		StringBuilder sb = new StringBuilder();
		sb.append("<");
		sb.append(model.qName);
		for (Map.Entry<String, Object> entry : markup.entrySet()) {
			sb.append(String.format(" %s=\"%s\"", entry.getKey(), entry.getValue()));
		}
		sb.append(" />");
		return sb.toString();
	}

	@Override
	public Object _LUA_getModel() {
		// Exposes the model to Lua as a plain map filled by the model's own `fillMap`.
		HashMap<String, Object> map = new HashMap<String, Object>();
		model.fillMap(map);
		return map;
	}

	/**
	 * Frees the current model, replaces it with a fresh clone of the baseline and reloads;
	 * `stableModel` is untouched, so `doReload` sees every differing field as a change.
	 */
	public void reset() {
		try {
			model.destory();
			this.model = (TModel) attributeModel.clone();
		} catch (Exception e) {

		}
		reload();
	}

	/**
	 * 标记在设定数据关联时将当前控制重置为标准对象（一般用于重用对象）。
	 */
	private boolean resetBeforeDataProvider;

	/**
	 * Once set, the flag is never cleared, so every later `setDataProvider` call resets the widget
	 * before merging new data.
	 */
	public void doResetBeforeDataProvider() {
		this.resetBeforeDataProvider = true;
	}

	/**
	 * 获取控制与其父元素的边界差值。lua调用接口。
	 */

	public PackedArray _LUA_getRectOnView(ViewWidget<ViewModel> parent) {

		// Both rectangles come from global visible coordinates, so the result is this view's inset
		// inside the parent, converted back to reference units by dividing by the default scale.
		View parentView = parent.innerView();
		Rect prect = new Rect();
		parentView.getGlobalVisibleRect(prect);

		Rect arect = new Rect();
		innerView().getGlobalVisibleRect(arect);

		float defaultScale = scale.getDefaultScale();

		// Worked example: parent at left 0, top 100, size 300x500, this view at left 30, top 150,
		// size 100x50, scale 2 gives left 15, top 25, right (300-130)/2 = 85, bottom (500-100)/2 =
		// 200.
		float left = (float) (arect.left - prect.left) / defaultScale;
		float top = (float) (arect.top - prect.top) / defaultScale;
		float right = ((float) prect.width() - ((float) (arect.left - prect.left + arect.width()))) / defaultScale;
		float bottom = ((float) prect.height() - ((float) (arect.top - prect.top + arect.height()))) / defaultScale;

		// Returned in CSS order: top, right, bottom, left.
		return new PackedArray(top, right, bottom, left);
	}

	/**
	 * Computes the same four insets as `_LUA_getRectOnView`, in the same top, right, bottom, left
	 * order.
	 */
	public PackedArray _LUA_getMarginOnView(ViewWidget<ViewModel> parent) {

		View parentView = parent.innerView();
		Rect prect = new Rect();
		parentView.getGlobalVisibleRect(prect);

		Rect arect = new Rect();
		innerView().getGlobalVisibleRect(arect);

		float defaultScale = scale.getDefaultScale();

		float left = (float) (arect.left - prect.left) / defaultScale;
		float top = (float) (arect.top - prect.top) / defaultScale;
		float right = ((float) prect.width() - ((float) (arect.left - prect.left + arect.width()))) / defaultScale;
		float bottom = ((float) prect.height() - ((float) (arect.top - prect.top + arect.height()))) / defaultScale;

		return new PackedArray(top, right, bottom, left);
	}

	/**
	 * Concrete widgets return their Android view here; it may be null before `onCreateView`, and
	 * several callers check for that.
	 */
	public abstract View innerView();

	@Override
	public void setRef(int ref, LuaState refState) {
		this.ref = ref;
		this.refState = refState;
	}

	@Override
	public int getRef() {
		return ref;
	}

	@Override
	public LuaState getRefState() {
		return this.refState;
	}

	@Override
	public int getEnvRef() {
		// Environment reference of the owning page, so Lua code for this widget runs in that
		// page's environment.
		return pageSandbox.envRef;
	}

	@Override
	public LuaTable toLuaTable() {
		// Lua sees a table with the item id and the inner view under `prototype`.
		LuaTable map = new LuaTable();
		map.map.put("id", model.getItemId());
		map.map.put("prototype", innerView());
		return map;
	}

	@Override
	public void __gc() {
		// Called when Lua collects the wrapper; dropping the ref marks the widget as no longer
		// referenced from Lua.
		ref = LuaState.LUA_NOREF;
	}

	/**
	 * 获取本控件的坐标和宽高
	 */
	@Override
	public PackedArray getRect() {
		// Values come straight from `currentRect` in reference units, ordered x, y, width, height;
		// this throws if no layout has set `currentRect` yet.
		return new PackedArray(currentRect.x, currentRect.y, currentRect.width, currentRect.height);
	}

	/** 根据缩放配置计算字体大小 */
	protected float calcFontSize(float dp) {
		// An unset size (NaN) falls back to 17 before scaling.
		if (Float.isNaN(dp)) {
			dp = 17;
		}
		// Without an app sandbox the size is returned unscaled.
		if (pageSandbox == null || pageSandbox.getAppSandbox() == null)
			return dp;
		return scale.getFontSize(dp);
	}

	/**
	 * Entry point for moving the view to a new actual-unit frame; an identical frame is a no-op,
	 * so the end callback is not fired in that case.
	 */
	protected void applyViewFrame(View view, ERect arg_rect) {

		if (arg_rect.equals(this.rect)) {
			return;
		}

		// The animated path needs a previous frame to start from, so the very first layout always
		// applies instantly even during an animated resume.
		if (this.needAnim && this.childAnmiTime != 0 && this.rect != null) {
			// `getAnims` must run before `rect` is replaced because it reads the old frame as each
			// animator's start value.
			ArrayList<Animator> animList = getAnims(arg_rect);
			this.rect = arg_rect;

			if (animList.size() > 0 && this.childAnmiTime > 0) {

				CallBackAnimationChildListener listener = null;
				// The listener applies the final frame and fires `endfunc` once the animations
				// finish, so nothing is applied here in this branch.
				listener = new CallBackAnimationChildListener(arg_rect, view, this.endfunc);
				AnimatorSet animSet = new AnimatorSet();
				animSet.addListener(listener);
				animSet.setDuration(this.childAnmiTime);
				animSet.setInterpolator(new CycleInterpolator(3)); // 循环次数
				animSet.playTogether(animList);
				animSet.start();
			} else {
				// Nothing changed that could be animated, or the duration is negative, so the
				// frame is applied directly and the callback fires at once.
				applyFrame(view, arg_rect);

				if (this.endfunc != null) {
					if (this.endfunc instanceof LuaFunction) {
						((LuaFunction) this.endfunc).executeWithoutReturnValue();
					}
					OSUtils.unref(endfunc);
					this.endfunc = null;
				}
			}
		} else {
			// Non-animated path: record the frame, apply it, then run and release the pending end
			// callback.
			this.rect = arg_rect;
			applyFrame(view, arg_rect);
			if (this.endfunc != null) {
				if (this.endfunc instanceof LuaFunction) {
					((LuaFunction) this.endfunc).executeWithoutReturnValue();
				}
				OSUtils.unref(endfunc);
				this.endfunc = null;
			}
		}

	}

	/**
	 * Writes a frame into the view's layout params, then syncs visibility, alpha and background.
	 */
	public void applyFrame(View view, ERect arg_rect) {

		// Translation is cleared so the layout params alone decide the view's position.
		if (android.os.Build.VERSION.SDK_INT > 11) {
			if (view.getTranslationY() != 0f) {
				view.setTranslationY(0f);
			}
			if (view.getTranslationX() != 0f) {
				view.setTranslationX(0f);
			}
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();

		if (params == null) {

			// A view without params gets EOSLayout params that carry position as well as size.
			view.setLayoutParams(new EOSLayout.LayoutParams(arg_rect.width, arg_rect.height, arg_rect.x,
					arg_rect.y));
		} else {

			// List items get fresh params with size only, since the list places its rows;
			// FrameLayout params carry position as margins; other param types are set back
			// unchanged.
			if (params instanceof AbsListView.LayoutParams) {
				params = new AbsListView.LayoutParams((int) arg_rect.width, (int) arg_rect.height);
			} else if (params instanceof FrameLayout.LayoutParams) {
				FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
				frameParams.width = (int) arg_rect.width;
				frameParams.topMargin = (int) arg_rect.y;
				frameParams.height = (int) arg_rect.height;
				frameParams.leftMargin = (int) arg_rect.x;
			}

			view.setLayoutParams(params);
		}

		// Hidden views become GONE so they take no space; `applyAlpha` below repeats this check
		// and also hides at alpha 0.
		if (model.isHidden()) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}

		applyAlpha(view);

		// Right after a transform is applied the origin frame is kept once, so the next transform
		// starts from the pre-transform position; the flag is then cleared.
		if (!isTransformChange) {

			old_rect = arg_rect;

		} else {

			isTransformChange = false;
		}

		// A size change since the last background build, such as a stretched image, forces a
		// rebuild; `needreflush` may also be set by a background load that ran before any rect
		// existed.
		if (backgroundRect != null && currentRect != null) {

			if (backgroundRect.width != currentRect.width || backgroundRect.height != currentRect.height) {
				needreflush = true;
			}
		}

		if (needreflush) {
			needreflush = false;
			applyBackground(innerView());
		}
	}

	/**
	 * Same tail as `applyFrame` (visibility, alpha, transform origin, background refresh) without
	 * touching layout params.
	 */
	public void applyFrameAnim(View view, ERect arg_rect) {

		if (model.isHidden()) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}

		applyAlpha(view);

		if (!isTransformChange) {

			old_rect = arg_rect;

		} else {

			isTransformChange = false;
		}

		if (backgroundRect != null && currentRect != null) {

			if (backgroundRect.width != currentRect.width || backgroundRect.height != currentRect.height) {
				needreflush = true;
			}
		}

		if (needreflush) {
			needreflush = false;
			applyBackground(innerView());
		}
	}

	/**
	 * Builds one animator per property that differs, all with the same duration. Rotation, scale
	 * and alpha are copied into `stableModel` here, so the later `doReload` sees them as already
	 * applied.
	 */
	public ArrayList<Animator> getAnims(ERect arg_rect) {
		float arg_x = this.rect.x;
		float alawys_x = arg_rect.x;
		float arg_y = this.rect.y;
		float alawys_y = arg_rect.y;

		ValueAnimator anim = null;
		ArrayList<Animator> animato = new ArrayList<Animator>();

		// Position animates from the previous frame to the new one; a start value equal to
		// -0x7fffffff is left out.
		if (arg_x != alawys_x && arg_x != -0x7fffffff) {
			anim = ObjectAnimator.ofFloat(innerView(), "x", arg_x, alawys_x);
			anim.setDuration(childAnmiTime);
			animato.add(anim);
		}

		if (arg_y != alawys_y && arg_y != -0x7fffffff) {
			anim = ObjectAnimator.ofFloat(innerView(), "y", arg_y, alawys_y);
			anim.setDuration(childAnmiTime);
			animato.add(anim);
		}

		if (stableModel.rotation != model.rotation) {
			stableModel.rotation = model.rotation;
			anim = ObjectAnimator.ofFloat(innerView(), "rotation", model.rotation);
			anim.setDuration(childAnmiTime);
			animato.add(anim);
		}

		if (stableModel.scaleX != model.scaleX) {
			stableModel.scaleX = model.scaleX;
			anim = ObjectAnimator.ofFloat(innerView(), "scaleX", model.scaleX);
			anim.setDuration(childAnmiTime);
			animato.add(anim);
		}

		if (stableModel.scaleY != model.scaleY) {
			stableModel.scaleY = model.scaleY;
			anim = ObjectAnimator.ofFloat(innerView(), "scaleY", model.scaleY);
			anim.setDuration(childAnmiTime);
			animato.add(anim);
		}
		if (stableModel.rotationX != model.rotationX) {
			stableModel.rotationX = model.rotationX;
			anim = ObjectAnimator.ofFloat(innerView(), "rotationX", model.rotationX);
			anim.setDuration(childAnmiTime);
			animato.add(anim);
		}

		if (stableModel.rotationY != model.rotationY) {
			stableModel.rotationY = model.rotationY;
			anim = ObjectAnimator.ofFloat(innerView(), "rotationY", model.rotationY);
			anim.setDuration(childAnmiTime);
			animato.add(anim);
		}

		// Alpha animates only to a set value; a NaN start means fully opaque, and a view at alpha
		// 0 is made visible first so the fade-in can be seen.
		if (!Float.isNaN(model.getAlpha()) && model.getAlpha() != stableModel.getAlpha()) {

			float origin_alpha = stableModel.getAlpha();

			if (origin_alpha == 0f) {
				innerView().setVisibility(View.VISIBLE);
			}

			stableModel.alpha = model.alpha;

			if (Float.isNaN(origin_alpha)) {
				origin_alpha = 1;
			}

			ObjectAnimator anim1 = ObjectAnimator.ofFloat(innerView(), "alpha", origin_alpha, model.getAlpha());
			anim1.setDuration(childAnmiTime);
			animato.add(anim1);
		}

		float arg_width = this.rect.width;
		float alawys_width = arg_rect.width;
		float arg_high = this.rect.height;
		float alawys_high = arg_rect.height;

		// Width and height are animated through integer layout-param updates on each frame, so the
		// view must hold FrameLayout params by then; updates stop if the view is gone.
		if (arg_width != alawys_width && !Float.isNaN(alawys_width)) {

			anim = ValueAnimator.ofInt((int) arg_width, (int) alawys_width);

			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator anima) {

					View view = innerView();
					if (view == null)
						return;
					FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) view.getLayoutParams();
					layout.width = (Integer) anima.getAnimatedValue();
					view.setLayoutParams(layout);
				}
			});

			anim.setDuration(childAnmiTime);
			animato.add(anim);
		}

		if (arg_high != alawys_high && !Float.isNaN(alawys_high)) {
			anim = ValueAnimator.ofInt((int) arg_high, (int) alawys_high);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator anima) {

					View view = innerView();

					if (view == null)
						return;

					FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) view.getLayoutParams();
					layout.height = (Integer) anima.getAnimatedValue();
					view.setLayoutParams(layout);
				}
			});

			anim.setDuration(childAnmiTime);
			animato.add(anim);
		}
		return animato;
	}

	protected boolean isLayoutSuspended() {
		return layoutSuspended;
	}

	public void setLayoutSuspended(boolean value) {
		layoutSuspended = value;
	}

	/**
	 * Layout changes are deferred until a resume call, and the next frame or alpha change will be
	 * animated when a duration is given.
	 */
	public void suspendLayout() {
		needAnim = true;
		layoutSuspended = true;
		onSuspendLayout();
	}

	protected void onSuspendLayout() {
	}

	/**
	 * Reapplies pending model changes directly, without posting to the UI thread, so the caller
	 * must already be on it.
	 */
	protected void doResumeLayout() {
		doReload();
		onResumeLayout();
	}

	protected void onResumeLayout() {
	}

	/**
	 * On Honeycomb and later resume goes through `doResumeLayout` with a zero duration, so changes
	 * apply at once; older platforms just reload.
	 */
	public void resumeLayout() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			doResumeLayout(Integer.valueOf(0), null);
		} else {
			layoutSuspended = false;
			reload();
		}

	}

	/**
	 * Time is in seconds, as a number or numeric string; animation is only available from
	 * Honeycomb on.
	 */
	@Override
	public void resumeLayout(final Object time) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			doResumeLayout(time, null);
		} else {
			layoutSuspended = false;
			reload();
		}
	}

	/**
	 * On older platforms the end callback runs right after the reload is scheduled, since no
	 * animation is possible there.
	 */
	@Override
	public void resumeLayout(final Object time, final Object endfunc) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			doResumeLayout(time, endfunc);
		} else {
			layoutSuspended = false;
			reload();

			if (endfunc != null && endfunc instanceof LuaFunction) {
				((LuaFunction) endfunc).executeWithoutReturnValue();
				OSUtils.unref(endfunc);
			}
		}

	}

	/**
	 * Applies any pending 3x3 transform matrix to the model, then clears the suspension and
	 * reloads. The animation, when a time is given, happens later in `applyViewFrame`. If layout
	 * was not suspended, only the transform and the stored callback take effect here.
	 */
	public synchronized void doResumeLayout(final Object time, Object endfunc) {

		this.endfunc = endfunc;

		if (model.getTransform() != null) {

			@SuppressWarnings("unchecked")
			ArrayList<ArrayList<?>> transform2 = (ArrayList<ArrayList<?>>) model.getTransform();

			// Matrix rows are read as `[sx, sy, tx]`, `[ky, sy1, ty]`, `[..]`; entries go through
			// their string form so numbers of any type parse, and the third row is read but not
			// used.
			float sx = Float.parseFloat(transform2.get(0).get(0) + "");
			float sy = Float.parseFloat(transform2.get(0).get(1) + "");
			float tx = Float.parseFloat(transform2.get(0).get(2) + "");

			float ky = Float.parseFloat(transform2.get(1).get(0) + "");
			float sy1 = Float.parseFloat(transform2.get(1).get(1) + "");
			float ty = Float.parseFloat(transform2.get(1).get(2) + "");

			Float ix1 = Float.parseFloat(transform2.get(2).get(0) + "");
			Float ix2 = Float.parseFloat(transform2.get(2).get(1) + "");
			Float ix3 = Float.parseFloat(transform2.get(2).get(2) + "");

			// Rotation in degrees from the second row, negated: ky=1, sy1=0 gives atan2=π/2, i.e.
			// 90, stored as -90.
			float r = (float) Math.atan2(ky, sy1);
			float rotate = (float) ((r / 2) / Math.PI * 360);

			rotate = -rotate;
			model.rotation = rotate;

			// Scale is the length of each row vector, always positive after `abs`: row `[3, 4,
			// ...]` gives scaleX 5.
			float scaleX = (float) (((Math.signum(sx)) * Math.sqrt(sx * sx + sy * sy)));
			scaleX = Math.abs(scaleX);

			float scaleY = (float) (((Math.signum(sy1)) * Math.sqrt(ky * ky + sy1 * sy1)));
			scaleY = Math.abs(scaleY);

			model.scaleX = scaleX;
			model.scaleY = scaleY;

			if (old_rect == null) {
				old_rect = rect;
			}

			// The origin is converted back to reference units so the new margins share the model's
			// units.
			float __x = scale.getRefLength(old_rect.x);
			float __y = scale.getRefLength(old_rect.y);

			isTransformChange = true;

			// The matrix maps the origin point to new margins: identity with tx=10 moves left from
			// x to x+10. The margins are then set as non-percentage values.
			float left = (sx * __x + sy * __y + tx);
			PNum pl = PNum.pnumWith(left, false);
			model.setMarginLeft(pl);

			float top = (ky * __x + sy1 * __y + ty);
			PNum pt = PNum.pnumWith(top, false);
			model.setMarginTop(pt);
		}

		long t = 0;
		if (time != null) {
			// Seconds to milliseconds: "0.3" becomes 300; a non-numeric string throws
			// NumberFormatException.
			t = (long) (Float.parseFloat(time.toString()) * 1000);
		}

		if (layoutSuspended) {
			// With a duration, the callback is left in `endfunc` for the animation path to run;
			// with zero it runs right after scheduling the reload.
			if (t != 0) {
				childAnmiTime = (int) t;
				layoutSuspended = false;
				reload();
			} else {
				layoutSuspended = false;
				reload();
				if (endfunc != null && endfunc instanceof LuaFunction) {
					((LuaFunction) endfunc).executeWithoutReturnValue();
					OSUtils.unref(endfunc);
				}
			}
		}
	}

	public Object getTransform() {
		return model.transform;
	}

	public void setTransform(Object transform) {
		model.transform = transform;
	}

	public ERect measureRect(ESize size) {
		return measureSelfRect(size);
	}

	/**
	 * The absolute flag set here persists and also affects later calls to the one-argument
	 * overload.
	 */
	public ERect measureRect(ESize size, boolean isAbsolute) {
		this.isAbsolute = isAbsolute;
		return measureSelfRect(size);
	}

	/**
	 * Resolves the model's width, height and margins against the parent content size into a frame
	 * in reference units, and records that size. Horizontal and vertical axes are solved
	 * independently by the same rules. Non-absolute children measure size from the space left
	 * after their margins, while absolute ones measure against the full parent.
	 */
	protected ERect measureSelfRect(ESize size) {
		float widthRef = size.width;
		float heightRef = size.height;
		this.lastParentContentSize = new ESize(widthRef, heightRef);

		PNum pWidth = model.width;
		PNum pHeight = model.height;
		PNum marginLeft = model.marginLeft;
		PNum marginRight = model.marginRight;
		PNum marginTop = model.marginTop;
		PNum marginBottom = model.marginBottom;

		ERect frame = new ERect();
		// A missing or auto left margin is handled by `processLeftAuto`, which positions from the
		// right edge or centres.
		if (marginLeft.isNotNull()) {
			if (marginLeft.isAuto()) {
				processLeftAuto(frame, widthRef, marginRight, pWidth);
			} else {
				frame.x = marginLeft.getValue(widthRef);

				if (marginRight.isNotNull()) {
					if (marginRight.isAuto()) {
						if (pWidth.isNotNull()) {
							frame.width = pWidth.getValue(isAbsolute ? widthRef : (widthRef - frame.x));
						} else {
							frame.width = isAbsolute ? widthRef : (widthRef - frame.x);
						}
					} else if (pWidth.isNotNull()) {
						frame.width = pWidth.getValue(isAbsolute ? widthRef : (widthRef - frame.x));
					} else {
						// Both margins fixed and no width: the width fills the gap, e.g. parent
						// 320, left 10, right 20 gives x 10 and width 290.
						frame.width = isAbsolute ? widthRef : (widthRef - frame.x - marginRight.getValue(widthRef));
					}
				} else if (pWidth.isNotNull()) {
					frame.width = pWidth.getValue(isAbsolute ? widthRef : (widthRef - frame.x));
				} else {
					frame.width = isAbsolute ? widthRef : (widthRef - frame.x);
				}
			}
		} else {
			processLeftAuto(frame, widthRef, marginRight, pWidth);
		}

		if (marginTop.isNotNull()) {
			if (marginTop.isAuto()) {
				processTopAuto(frame, heightRef, marginBottom, pHeight);
			} else {
				frame.y = marginTop.getValue(heightRef);

				if (marginBottom.isNotNull()) {
					if (marginBottom.isAuto()) {
						if (pHeight.isNotNull()) {
							frame.height = pHeight.getValue(isAbsolute ? heightRef : (heightRef - frame.y));
						} else {
							frame.height = isAbsolute ? heightRef : (heightRef - frame.y);
						}
					} else if (pHeight.isNotNull()) {
						frame.height = pHeight.getValue(isAbsolute ? heightRef : (heightRef - frame.y));
					} else {
						// Unlike the width branch, this height is reduced by both margins even for
						// absolute children.
						frame.height = (heightRef - frame.y) - marginBottom.getValue(heightRef);
					}
				} else if (pHeight.isNotNull()) {
					frame.height = pHeight.getValue(isAbsolute ? heightRef : (heightRef - frame.y));
				} else {
					frame.height = isAbsolute ? heightRef : (heightRef - frame.y);
				}
			}
		} else {
			processTopAuto(frame, heightRef, marginBottom, pHeight);
		}

		return frame;
	}

	/**
	 * 处理横向定位属性（左边距未设置或为auto时）。 
	 * 
	 * @param frame
	 *            输出的区域。
	 * @param widthRef
	 *            参考宽度。
	 * @param marginRight
	 *            右边距。
	 * @param pWidth
	 *            原始宽度属性
	 */
	private void processLeftAuto(ERect frame, float widthRef, PNum marginRight, PNum pWidth) {
		// Auto right margin centres the box: parent 320 and a width resolving to 100 give x =
		// (320-100)/2 = 110; without a width it fills the parent at x 0.
		if (marginRight.isNotNull()) {
			if (marginRight.isAuto()) {
				if (pWidth.isNotNull()) {
					frame.width = pWidth.getValue(widthRef);
				} else {
					frame.width = widthRef;
				}

				frame.x = (widthRef - frame.width) / 2;
			} else {
				// Fixed right margin anchors the box to the right edge: parent 320, right 20 and
				// width 100 give x = 320-100-20 = 200; without a width x stays 0 and the width
				// excludes the margin.
				float rPoint = marginRight.getValue(widthRef);

				if (pWidth.isNotNull()) {
					frame.width = pWidth.getValue(isAbsolute ? widthRef : (widthRef - rPoint));
					frame.x = widthRef - frame.width - rPoint;
				} else {
					frame.width = isAbsolute ? widthRef : (widthRef - rPoint);
				}
			}
		} else if (pWidth.isNotNull()) {
			frame.width = pWidth.getValue(widthRef);
		} else {
			frame.width = widthRef;
		}
	}

	/**
	 * 处理纵向定位属性（上边距未设置或为auto时）。 
	 * 
	 * @param frame
	 *            输出的区域。
	 * @param heightRef
	 *            参考高度。
	 * @param marginBottom
	 *            下边距。
	 * @param pHeight
	 *            原始高度属性
	 */
	private void processTopAuto(ERect frame, float heightRef, PNum marginBottom, PNum pHeight) {
		// Same rules as `processLeftAuto` on the vertical axis, except that a given height here is
		// resolved against the space above the bottom margin even for absolute children.
		if (marginBottom.isNotNull()) {
			if (marginBottom.isAuto()) {
				if (pHeight.isNotNull()) {
					frame.height = pHeight.getValue(heightRef);
				} else {
					frame.height = heightRef;
				}

				frame.y = (heightRef - frame.height) / 2;
			} else {
				float bPoint = marginBottom.getValue(heightRef);

				if (pHeight.isNotNull()) {
					frame.height = pHeight.getValue(heightRef - bPoint);
					frame.y = heightRef - frame.height - bPoint;
				} else {
					frame.height = isAbsolute ? heightRef : (heightRef - bPoint);
				}
			}
		} else if (pHeight.isNotNull()) {
			frame.height = pHeight.getValue(heightRef);
		} else {
			frame.height = heightRef;
		}
	}

	/**
	 * Converts the laid-out reference rect to actual pixels and applies it; it is skipped until a
	 * view and a rect exist and while the app sandbox is attached.
	 */
	public void reloadRect() {
		View view = innerView();
		if (view == null || currentRect == null || pageSandbox.getAppSandbox() == null) {
			return;
		}

		ERect cframe = scale.getActualRect(currentRect);
		applyViewFrame(view, cframe);
	}

	/**
	 * 通过数据项目控制当前Widget
	 * 
	 * @param dataSource
	 *            数据项目。
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setDataProvider(final Map<?, ?> dataSource) {
		// Data binding only happens when the model's data attribute is a key into the data source;
		// a null source or a non-string key leaves the widget unchanged.
		if (dataSource == null)
			return;
		if (model.getData() instanceof String) {
			if (resetBeforeDataProvider) {
				this.reset();
				this.resetBeforeDataProvider = true;
			}
			Object data = dataSource.get(model.getData());
			// A map value is merged into the model as style attributes; any value, map or not, is
			// also handed to `setData` for subclass handling.
			if (data instanceof Map) {
				Map<String, Object> dataLoadJavaColumn2 = (Map<String, Object>) data;
				model.mergeFromMap(dataLoadJavaColumn2);
			}
			
			setData(data);

			reload();
		}
	}

	@Override
	public void _LUA_setStyle(final Map<String, ?> style) {
		model.mergeFromMap(style);
		reload();
	}

	/**
	 * 重新加载该项目的视觉表现。 
	 */
	@Override
	public void reload() {
		// After the app sandbox is gone, reloads are dropped.
		if (pageSandbox.getAppSandbox() == null) {
			return;
		}

		// While suspended, changes only accumulate in `model`; `doReload` on resume diffs them all
		// at once.
		if (layoutSuspended) {
			layoutDirty = true;
		} else {
			CAPManager.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					doReload();
				}
				
			});
			
		}
	}

	/**
	 * 根据hidden属性设置视图可见性。 需要UI线程运行
	 */
	protected void applyHidden(View view) {
		if (model.isHidden()) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

	protected void onHiddenChanged() {
		applyHidden(innerView());
	}

	private boolean needreflush = false;
	
	/**
	 * Mounts the touch handler only while at least one Lua touch callback exists and removes it
	 * when none remain, so views without callbacks keep their default touch handling.
	 */
	protected void autoMountTouchListener() {
		// A listener is needed when any of the touch-up, touch-down or touch-move handlers is
		// set.
		if (model.ontouchup != null || model.ontouchdown != null || model.ontouchmove != null) {
			if (onTouchListener == null) {
				onTouchListener = new ViewOnTouchListener();
				this.innerView().setOnTouchListener(onTouchListener);
			}
		} else if (onTouchListener != null) {
			this.innerView().setOnTouchListener(null);
			onTouchListener = null;
		}
	}

	/**
	 * Routes touches to the model's Lua callbacks with the widget and one `{id, x, y}` table per
	 * pointer, coordinates in reference units. All events are consumed.
	 */
	private class ViewOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction() & MotionEvent.ACTION_MASK;

			switch (action) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				// A down event starts a gesture id such as `123.45_id`; each pointer's id appends
				// its index, so pointer 1 gets `..._id1`.
				if ("".equals(event_id))
					event_id = Math.random() * 1000 + "_id";

				if (AbstractUIWidget.this.model.ontouchdown != null
						&& AbstractUIWidget.this.model.ontouchdown instanceof LuaFunction) {

					int l = event.getPointerCount();
					Object[] jm = new Object[l + 1];
					jm[0] = AbstractUIWidget.this;

					for (int j = 1; j < jm.length; j++) {

						Map<String, Object> mapJavaToLua = new HashMap<String, Object>();
						mapJavaToLua.put("id", event_id + (j - 1));

						float x = scale.getRefLength(event.getX(j - 1));
						float y = scale.getRefLength(event.getY(j - 1));

						mapJavaToLua.put("x", x);
						mapJavaToLua.put("y", y);

						jm[j] = mapJavaToLua;
					}

					((LuaFunction) AbstractUIWidget.this.model.ontouchdown)
							.executeWithReturnValuesArrayArguments(false, jm);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// Up and move events outside a started gesture are consumed without calling Lua.
				if ("".equals(event_id)) {
					return true;
				}

				if (AbstractUIWidget.this.model.ontouchup != null
						&& AbstractUIWidget.this.model.ontouchup instanceof LuaFunction) {

					int l = event.getPointerCount();
					Object[] jm = new Object[l + 1];
					jm[0] = AbstractUIWidget.this;

					for (int j = 1; j < jm.length; j++) {

						Map<String, Object> mapJavaToLua = new HashMap<String, Object>();
						mapJavaToLua.put("id", event_id + (j - 1));

						float x = scale.getRefLength(event.getX(j - 1));
						float y = scale.getRefLength(event.getY(j - 1));

						mapJavaToLua.put("x", x);
						mapJavaToLua.put("y", y);

						jm[j] = mapJavaToLua;
					}

					((LuaFunction) AbstractUIWidget.this.model.ontouchup)
							.executeWithReturnValuesArrayArguments(false, jm);
				}

				// Any up, including a secondary pointer lifting, ends the gesture and later moves
				// are ignored until the next down.
				event_id = "";
				break;
			case MotionEvent.ACTION_MOVE:
				if ("".equals(event_id)) {
					return true;
				}

				if (AbstractUIWidget.this.model.ontouchmove != null
						&& AbstractUIWidget.this.model.ontouchmove instanceof LuaFunction) {

					int l = event.getPointerCount();
					Object[] jm = new Object[l + 1];
					jm[0] = AbstractUIWidget.this;

					for (int j = 1; j < jm.length; j++) {

						Map<String, Object> mapJavaToLua = new HashMap<String, Object>();
						mapJavaToLua.put("id", event_id + (j - 1));

						float x = scale.getRefLength(event.getX(j - 1));
						float y = scale.getRefLength(event.getY(j - 1));

						mapJavaToLua.put("x", x);
						mapJavaToLua.put("y", y);

						jm[j] = mapJavaToLua;
					}

					((LuaFunction) AbstractUIWidget.this.model.ontouchmove)
							.executeWithReturnValuesArrayArguments(false, jm);
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				break;
			}
			return true;
		}

	}

	// 需要UI线程运行

	private void doReload() {
		// Applies the differences between `model` and `stableModel` to the view in three stages:
		// touch handlers and layout-affecting fields, then background fields, then alpha. Each
		// applied field is copied into `stableModel` so the next call only sees new edits. Must
		// run on the UI thread.
		View view = innerView();
		if (view == null) {
			return;
		}

		boolean markedLayoutDirty = false;
		boolean markedRedrawDirty = false;

		// Touch-disabled is applied directly as clickability.
		if (this.stableModel.touchDisabled != this.model.touchDisabled) {
			this.stableModel.touchDisabled = this.model.touchDisabled;
			this.innerView().setClickable(!this.model.touchDisabled);
		}

		if (this.stableModel.ontouchup != this.model.ontouchup) {

			this.stableModel.ontouchup = this.model.ontouchup;
			markedLayoutDirty = true;
		}

		if (this.stableModel.ontouchdown != this.model.ontouchdown) {

			this.stableModel.ontouchdown = this.model.ontouchdown;
			markedLayoutDirty = true;
		}

		if (this.stableModel.ontouchmove != this.model.ontouchmove) {

			this.stableModel.ontouchmove = this.model.ontouchmove;
			markedLayoutDirty = true;
		}

		// The flag is reused for the touch handlers and reset after mounting, so changing only a
		// touch handler never relayouts the parent.
		if (markedLayoutDirty) {
			markedLayoutDirty = false;
			autoMountTouchListener();
		}

		// Fields are compared by reference, so assigning a new PNum with an equal value still
		// counts as a change and relayouts the parent.
		if (stableModel.hidden != model.hidden) {
			stableModel.hidden = model.hidden;
			onHiddenChanged();
			markedLayoutDirty = true;
		}

		if (stableModel.marginTop != model.marginTop) {
			stableModel.marginTop = model.marginTop;
			markedLayoutDirty = true;
		}
		if (stableModel.marginRight != model.marginRight) {
			stableModel.marginRight = model.marginRight;
			markedLayoutDirty = true;
		}
		if (stableModel.marginBottom != model.marginBottom) {
			stableModel.marginBottom = model.marginBottom;
			markedLayoutDirty = true;
		}
		if (stableModel.marginLeft != model.marginLeft) {
			stableModel.marginLeft = model.marginLeft;
			markedLayoutDirty = true;
		}
		if (stableModel.height != model.height) {
			stableModel.height = model.height;
			markedLayoutDirty = true;
		}
		if (stableModel.width != model.width) {
			stableModel.width = model.width;
			markedLayoutDirty = true;
		}

		if (markedLayoutDirty) {
			// The parent recomputes its children's frames, which eventually reaches
			// `applyViewFrame` for this widget.
			if (parent != null) {
				if (parent instanceof ViewWidget) {
					((ViewWidget<?>) parent).reLayoutChildren();
				}
			}
		}

		// Hidden widgets skip background and alpha work; those fields stay unapplied in
		// `stableModel` and are picked up on a later reload once shown.
		if (model.hidden)
			return;
		// The reference check is a fast path; `ObjectUtils.equals` then ignores new but equal
		// values, so only real style changes rebuild the background.
		if (stableModel.backgroundAlpha != model.backgroundAlpha && !ObjectUtils.equals(stableModel.backgroundAlpha, model.backgroundAlpha)) {
			stableModel.backgroundAlpha = model.backgroundAlpha;
			markedRedrawDirty = true;
		}
		if (stableModel.backgroundColor != model.backgroundColor && !ObjectUtils.equals(stableModel.backgroundColor, model.backgroundColor)) {
			stableModel.backgroundColor = model.backgroundColor;
			markedRedrawDirty = true;
		}
		if ((stableModel.backgroundImage != model.backgroundImage) && !ObjectUtils.equals(stableModel.backgroundImage, model.backgroundImage)) {
			stableModel.backgroundImage = model.backgroundImage;
			markedRedrawDirty = true;
		}
		if ((stableModel.backgroundGradient != model.backgroundGradient) && !ObjectUtils.equals(stableModel.backgroundGradient, model.backgroundGradient)) {
			stableModel.backgroundGradient = model.backgroundGradient;
			markedRedrawDirty = true;
		}
		if ((stableModel.backgroundScale != model.backgroundScale) && !ObjectUtils.equals(stableModel.backgroundScale, model.backgroundScale)) {
			stableModel.backgroundScale = model.backgroundScale;
			markedRedrawDirty = true;
		}

		if ((stableModel.borderWidth != model.borderWidth) && !ObjectUtils.equals(stableModel.borderWidth, model.borderWidth)) {
			stableModel.borderWidth = model.borderWidth;
			markedRedrawDirty = true;
		}
		if ((stableModel.borderAlpha != model.borderAlpha) && !ObjectUtils.equals(stableModel.borderAlpha, model.borderAlpha)) {
			stableModel.borderAlpha = model.borderAlpha;
			markedRedrawDirty = true;
		}
		if ((stableModel.borderColor != model.borderColor) && !ObjectUtils.equals(stableModel.borderColor, model.borderColor)) {
			stableModel.borderColor = model.borderColor;
			markedRedrawDirty = true;
		}

		// A layout change also rebuilds the background, since images and gradients are sized to
		// the current rect.
		if (markedRedrawDirty || markedLayoutDirty) {
			markedRedrawDirty = false;
			applyBackground(view);
		}

		// When layout changed, alpha is left to the frame path (`getAnims` or `applyFrame`), so it
		// is not animated twice.
		if (!markedLayoutDirty) {
			if (!Float.isNaN(model.alpha) && stableModel.alpha != model.alpha) {
				float origin_alpha = stableModel.getAlpha();
				if (origin_alpha == 0f) {
					innerView().setVisibility(View.VISIBLE);
				}
				// A never-set alpha counts as 1 for the start of a fade.
				if (Float.isNaN(origin_alpha)) {
					origin_alpha = 1f;
				}
				if (origin_alpha != this.model.getAlpha()) {
					stableModel.alpha = model.alpha;
					// A suspended-then-resumed layout fades over `childAnmiTime`; the flag is
					// consumed so later changes apply instantly.
					if (needAnim) {
						needAnim = false;
						if (this.model.alpha != 0 && !this.model.hidden)
							view.setVisibility(View.VISIBLE);
						ObjectAnimator animato = ObjectAnimator.ofFloat(innerView(), "alpha", origin_alpha,
								this.model.getAlpha());
						animato.setDuration(childAnmiTime);
						// The end callback is captured when the fade starts, then run and released
						// once it finishes, after the final alpha and visibility are reapplied.
						CAnimatorListener e = new CAnimatorListener(this.endfunc) {
							@Override
							public void onAnimationEnd(Animator animation) {
								applyAlpha(view);
								AbstractUIWidget.this.childAnmiTime = 0;
								if (this.endfunc != null) {
									if (this.endfunc instanceof LuaFunction) {
										((LuaFunction) this.endfunc).executeWithoutReturnValue();
									}
									OSUtils.unref(endfunc);
									this.endfunc = null;
								}
							}
						};
						animato.addListener(e);
						animato.start();
					} else {
						applyAlpha(view);
					}
				}
			}
		}

		// Subclasses apply their own attributes after the shared ones.
		onReload();
	}

	@Override
	public void onDestroy() {
		// The model is freed on the calling thread, while the destroyed flag and bitmap recycling
		// happen on the UI thread where the view still draws.
		model.destory();
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isDestory = true;
				if (AbstractUIWidget.this.model.backgroundImage instanceof Bitmap) {
					Bitmap b = (Bitmap) AbstractUIWidget.this.model.backgroundImage;
					if (!b.isRecycled())
						b.recycle();
					model.backgroundImage = null;
				} else if (AbstractUIWidget.this.model.backgroundImage instanceof LuaImage) {
					((LuaImage) AbstractUIWidget.this.model.backgroundImage).recycle();
					model.backgroundImage = null;
				}
				if (imageDrawable != null) {
					imageDrawable = null;
				}
			}
		});
	}

	/**
	 * 释放。
	 */
	@Override
	public void release() {
	}

	@Override
	public void onRemove() {
	}

	protected void onReload() {
	}

	public void onFront() {
	}

	public void onBackend() {
	}

	/**
	 * 设置数据。
	 * 
	 * @param data
	 *            要绑定的结构数据。
	 */
	public void setData(Object data) {
	}

	protected void onCreateView(Context activity) {
		// 默认空实现。
	}

	protected void onCreated() {
		// 默认空实现，控件创建完成后调用。
	}

	/**
	 * 获得当前可控Widget所属的Page
	 * 
	 * @return
	 */
	public Page getPage() {
		return this.page;
	}

	/**
	 * 设置当前可控Widget所属的Page
	 * 
	 * @param page
	 */
	public void setPage(Page page) {
		this.page = page;
	}

	/**
	 * 获取当前对Rect。
	 * 
	 * @return the currentRect
	 */
	public ERect getCurrentRect() {
		return currentRect;
	}

	/**
	 * 设置当前对Rect。
	 * 
	 * @param currentRect
	 *            the currentRect to set
	 */
	public void setCurrentRect(ERect currentRect) {
		this.currentRect = currentRect;
	}

	/**
	 * 创建UI视图。
	 */
	public void createView() {

		if (created)
			return;// 防止重复创建

		// The returned time is discarded.
		System.currentTimeMillis();
		// The page's activity is preferred as context, with the global sandbox context used when
		// the page has none.
		Context activity = getPageSandbox().getPage().getActivity();
		onCreateView(activity == null ? globalSandbox.getContext() : activity);
		View innerView = innerView();
		// The initial background and alpha are applied right after the view exists, before any
		// layout pass.
		if (innerView != null) {
			applyBackground(innerView);
			applyAlpha(innerView);
		}
		created = true;

		// 控件创建完成之后变会触发的方法
		onCreated();
	}

	@Override
	public Object getTarget() {
		return this;
	}

	public String getId() {
		return this.model.getItemId();
	}

	@Override
	public void setAlpha(float alpha) {
		// The new value takes effect on the next reload, which `reload` schedules.
		model.setAlpha(alpha);
		this.reload();
	}

	/**
	 * An unset (NaN) alpha means opaque. Alpha 0 or hidden makes the view GONE, so fully
	 * transparent views take no space and get no touches; the alpha itself is only set above API
	 * 11.
	 */
	protected void applyAlpha(View view) {
		if(view == null){
			return ;
		}
		float alpha = model.getAlpha();
		if (Float.isNaN(alpha)) {
			alpha = 1.0f;
		}
		if (android.os.Build.VERSION.SDK_INT > 11) {
			view.setAlpha(alpha);
			if (model.isHidden() || alpha == 0) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (model.isHidden() || alpha == 0) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public float getAlpha() {
		return model.getAlpha();
	}

	/**
	 * No-op animator listener that carries a Lua end callback, for anonymous subclasses to
	 * override only the events they need.
	 */
	private class CAnimatorListener implements Animator.AnimatorListener {

		public Object endfunc;

		public CAnimatorListener(Object endfunc) {
			this.endfunc = endfunc;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}
	}

	/**
	 * Reloads this widget and also asks the parent to relayout its children.
	 */
	public void _LUA_reload() {
		reload();
		if (parent instanceof ViewWidget) {
			((ViewWidget<?>) parent).reLayoutChildren();
		}
	}

	protected PNum _LUA_getPaddingLeft() {
		return model.getPaddingLeft();
	}

	protected void _LUA_setPaddingLeft(final Object value) {
		// Accepts whatever `PNum.pnumWithObject` parses, such as a number or string form.
		model.paddingLeft = PNum.pnumWithObject(value);
		reload();
	}

	protected PNum _LUA_getPaddingRight() {
		return model.getPaddingRight();
	}

	protected void _LUA_setPaddingRight(final Object value) {
		model.paddingRight = PNum.pnumWithObject(value);
		reload();
	}

	protected PNum _LUA_getPaddingTop() {
		return model.getPaddingTop();
	}

	protected void _LUA_setPaddingTop(final Object value) {
		model.paddingTop = PNum.pnumWithObject(value);
		reload();
	}

	protected PNum _LUA_getPaddingBottom() {
		return model.getPaddingBottom();
	}

	protected void _LUA_setPaddingBottom(final Object value) {
		model.paddingBottom = PNum.pnumWithObject(value);
		reload();
	}

	public void _LUA_setHeight(final Object value) {
		model.height = PNum.pnumWithObject(value);
		reload();
	}

	public void _LUA_setWidth(final Object value) {
		model.width = PNum.pnumWithObject(value);
		reload();
	}

	public void _LUA_setMarginTop(final Object value) {
		model.marginTop = PNum.pnumWithObject(value);
		reload();
	}

	/**
	 * Returns "auto", a string with a trailing "%" for percentages, or the raw value; the other
	 * three margin getters follow the same rule.
	 */
	public Object _LUA_getMarginTop() {
		PNum marginTop = model.getMarginTop();
		if (marginTop.isAuto()) {
			return "auto";
		}

		if (marginTop.isPercentage()) {
			return marginTop.value + "%";
		} else {
			return marginTop.value;
		}
	}

	public void _LUA_setMarginRight(final Object value) {
		model.marginRight = PNum.pnumWithObject(value);
		reload();
	}

	public Object _LUA_getMarginRight() {
		PNum marginRight = model.getMarginRight();
		if (marginRight.isAuto()) {
			return "auto";
		}

		if (marginRight.isPercentage()) {
			return marginRight.value + "%";
		} else {
			return marginRight.value;
		}
	}

	public void _LUA_setMarginBottom(final Object value) {
		model.marginBottom = PNum.pnumWithObject(value);
		reload();
	}

	public Object _LUA_getMarginBottom() {
		PNum MarginBottom = model.getMarginBottom();
		if (MarginBottom.isAuto()) {
			return "auto";
		}

		if (MarginBottom.isPercentage()) {
			return MarginBottom.value + "%";
		} else {
			return MarginBottom.value;
		}
	}

	public void _LUA_setMarginLeft(final Object value) {
		model.marginLeft = PNum.pnumWithObject(value);
		reload();
	}

	public Object _LUA_getMarginLeft() {
		PNum MarginLeft = model.getMarginLeft();
		if (MarginLeft.isAuto()) {
			return "auto";
		}

		if (MarginLeft.isPercentage()) {
			return MarginLeft.value + "%";
		} else {
			return MarginLeft.value;
		}
	}

	public void setHidden(Boolean value) {
		model.setHidden(value);
		reload();
	}

	/**
	 * Float values are used as is and anything else is parsed from its string form, e.g. Double
	 * 0.5 via "0.5" gives 0.5; text that does not parse gives NaN, which `applyAlpha` treats as
	 * opaque.
	 */
	protected void _LUA_setAlpha(Object alpha) {
		if (alpha == null)
			return;

		float a = Float.NaN;
		if (alpha instanceof Float) {
			a = ((Number) alpha).floatValue();
		} else {
			a = NumberUtils.toFloat(alpha.toString(), Float.NaN);
		}

		model.setAlpha(a);
		this.reload();
	}

	protected String _LUA_getMargin() {
		return model.margin;
	}

	protected void _LUA_setMargin(String margin) {
		// Parses the shorthand string into four margins and reloads; a null argument throws here.
		this.parseMargin(margin.toString());
	}

	protected String _LUA_getPadding() {
		return model.padding;
	}

	protected void _LUA_setPadding(String padding) {
		model.setPadding(padding);
		this.reload();
	}

	protected boolean _LUA_getHidden() {
		return model.isHidden();
	}

	protected boolean _LUA_getTouchDisabled() {
		return model.isTouchDisabled();
	}

	@UIThread
	protected void _LUA_setTouchDisabled(boolean touchDisabled) {
		// Records that touch-disabled was set explicitly, in addition to its value.
		model.setHasTouchDisabled(true);
		model.setTouchDisabled(touchDisabled);
		this.reload();
	}

	protected void _LUA_setOntouchup(Object obj) {
		model.ontouchup = obj;
		this.reload();
	}

	protected void _LUA_setOntouchdown(Object obj) {
		model.ontouchdown = obj;
		this.reload();
	}

	protected void _LUA_setOntouchmove(Object obj) {
		model.ontouchmove = obj;
		this.reload();
	}

	protected void _LUA_setOnchange(Object value) {
		model.setOnchange(value);
	}

	protected Object _LUA_getOnchange() {
		return model.getOnchange();
	}

	protected Object _LUA_getBackgroundColor() {
		return model.getBackgroundColor();
	}

	protected Object _LUA_getBackgroundGradient() {
		return model.getBackgroundGradient();
	}

	protected Object _LUA_getBackgroundImage() {
		return model.getBackgroundImage();
	}

	protected String _LUA_getBackgroundScale() {

		return model.getBackgroundScale();
	}

	protected String _LUA_getData() {
		return model.getData();
	}

	/**
	 * Width and height come from the last layout in reference units, 0 before any layout.
	 */
	protected float _LUA_getWidth() {

		if (currentRect == null) {

			return 0;
		}

		return currentRect.width;
	}

	protected float _LUA_getHeight() {

		if (currentRect == null) {

			return 0;
		}

		return currentRect.height;
	}

	protected void _LUA_setBackgroundColor(Object value) {
		model.setBackgroundColor(value);

		this.reload();
	}

	protected void _LUA_setBackgroundImage(Object value) {
		model.setBackgroundImage(value);
		this.reload();
	}

	protected void _LUA_setBackgroundGradient(Object value) {
		model.setBackgroundGradient(value);
		this.reload();
	}

	protected float _LUA_getBackgroundAlpha() {
		return model.getBackgroundAlpha();
	}

	protected void _LUA_setBackgroundAlpha(float alpha) {
		model.setBackgroundAlpha(alpha);
		this.reload();
	}

	/**
	 * 设置背景拉伸方式。
	 * 
	 * @param scale
	 */
	protected void _LUA_setBackgroundScale(String scale) {

		model.setBackgroundScale(scale);

		this.reload();
	}

	protected void _LUA_setBorderColor(Object obj) {
		model.setBorderColor(obj);
		this.reload();
	}

	protected Object _LUA_getBorderColor() {
		return model.getBorderColor();
	}

	protected void _LUA_setBorderAlpha(float alpha) {

		model.setBorderAlpha(alpha);
		this.reload();
	}

	protected Object _LUA_getBorderAlpha() {
		return model.getBorderAlpha();
	}

	protected void _LUA_setBorderWidth(Object obj) {

		// Converted to PNum like the margin values; `applyBackground` only uses fixed values and
		// otherwise falls back to one reference unit.
		PNum pv = PNum.pnumWithObject(obj);

		model.setBorderWidth(pv);
		this.reload();
	}

	protected Object _LUA_getBorderWidth() {
		return model.getBorderWidth();
	}

	private void parseMargin(String value) {
		if (StringUtils.isNotEmpty(value)) {
			// Parses a one-to-four value shorthand: top is required, right falls back to top,
			// bottom to top and left to right, with each fallback passed as the second argument.
			Matcher margin = UIModel.PATTERN_MARGIN_PADDING.matcher(value);
			if (margin.matches()) {
				model.marginTop = PNum.pnumWithObject(margin.group(1));
				model.marginRight = PNum.pnumWithObject(margin.group(6), model.marginTop);
				model.marginBottom = PNum.pnumWithObject(margin.group(11), model.marginTop);
				model.marginLeft = PNum.pnumWithObject(margin.group(16), model.marginRight);
			}

			// The reload runs even when the string does not match, leaving the margins as they
			// were.
			this.reload();
		}
	}

	/**
	 * Rebuilds the background layers for the current rect and installs them. Layers that load
	 * asynchronously reinstall the background when done; the `reloaded` flag ensures a synchronous
	 * install happens at most once here and at least once when nothing else already did it.
	 */
	protected void applyBackground(View innerView) {
		backgroundRect = currentRect;

		// Held in an array so the anonymous load listeners can set it.
		final boolean[] reloaded = new boolean[] { false };

		// A rounded or bordered background uses one GradientDrawable that holds both the fill and
		// the stroke.
		if (model.getBorderWidth() != null || model.getBorderColor() != null || (!Float.isNaN(model.getCornerRadius()) && model.getCornerRadius() > 0f)) {

			borderDrawable = new GradientDrawable();

			float width = 0;
			// A missing or non-fixed border width draws one reference unit.
			if (model.getBorderWidth() == null || !model.getBorderWidth().isFixedValue()) {
				width = scale.getActualLength(1);
			} else {
				width = scale.getActualLength(model.getBorderWidth().value);
			}

			if (!Float.isNaN(model.getCornerRadius()) && model.getCornerRadius() > 0f) {
				if (innerView() instanceof BorderInterFace) {
					((EOSLayout) innerView()).setCornerRadius(scale.getActualLength(model.getCornerRadius()));
				}
				borderDrawable.setCornerRadius(scale.getActualLength(model.getCornerRadius()));
			} else {
				if (innerView() instanceof BorderInterFace) {
					((BorderInterFace) innerView()).setCornerRadius(0);
				}
			}

			// The stroke uses the border color when set; otherwise it reuses the fill color
			// computed above, or 0 when neither is set.
			int color = 0;

			if (model.backgroundColor != null) {
				if (!Float.isNaN(model.backgroundAlpha)) {
					color = ColorUtils.getColorFromObject(model.backgroundColor, model.backgroundAlpha, getDefaultBackgroundColor());
				} else {
					color = ColorUtils.getColorFromObject(model.backgroundColor, getDefaultBackgroundColor());
				}
				borderDrawable.setColor(color);
			}

			if (model.getBorderColor() != null) {
				if (!Float.isNaN(model.getBorderAlpha())) {
					color = ColorUtils.getColorFromObject(model.getBorderColor(), model.getBorderAlpha(), getDefaultBackgroundColor());
				} else {
					color = ColorUtils.getColorFromObject(model.getBorderColor(), getDefaultBackgroundColor());
				}
			}

			borderDrawable.setStroke((int) width, color);

			reloaded[0] = true;
			this.reloadBackground(innerView());
		}

		// A plain color layer is used only when no border drawable exists, since the border
		// drawable already carries the fill color.
		if (borderDrawable == null && model.backgroundColor != null) {// borderDrawable 内已经设置存在的颜色

			if (!Float.isNaN(model.backgroundAlpha)) {
				colorDrawable = new ColorDrawable(ColorUtils.getColorFromObject(model.backgroundColor,
						model.backgroundAlpha, getDefaultBackgroundColor()));
			} else {
				colorDrawable = new ColorDrawable(ColorUtils.getColorFromObject(model.backgroundColor,
						getDefaultBackgroundColor()));
			}
		} else {
			colorDrawable = null;
		}

		if (model.backgroundGradient != null) {
			// The gradient is built in actual pixels so it spans the view exactly.
			ERect actualRect = scale.getActualRect(currentRect);
			gradientDrawable = GradientUtils.getGradientDrawableFromObject(model.backgroundGradient, actualRect);
		} else {
			gradientDrawable = null;
		}

		if (model.backgroundImage != null) {
			if (model.backgroundImage instanceof Bitmap) {
				// A bitmap is scaled to the current rect only once layout has produced one.
				if (currentRect != null) {
					Bitmap bmp = (Bitmap) model.backgroundImage;
					Drawable d = BitmapUtils.scaleImage(bmp, null, model.backgroundScale,
							(int) currentRect.width, (int) currentRect.height, scale);
					imageDrawable = d;
				}
			} else if (model.backgroundImage instanceof Drawable) {
				imageDrawable = (Drawable) model.backgroundImage;
				if (!Float.isNaN(model.backgroundAlpha)) {
					imageDrawable.setAlpha(ColorUtils.toNativeAlpha(model.backgroundAlpha));
				}
			} else if (model.backgroundImage instanceof LuaImage) {
				if (currentRect != null) {
					// LuaImage loads call back later, then scale the result to the rect and
					// reinstall the background; a failed load drops the image layer and reinstalls
					// the rest.
					AppSandbox.loadImage((LuaImage) (model.backgroundImage), new DrawableLoadListener() {

						@Override
						public void onFailed() {

							imageDrawable = null;
							reloaded[0] = true;
							reloadBackground(innerView());
						}

						@Override
						public void onSucceed(final RealtimeDrawable drawable) {

							// A load finishing after the sandbox is gone is ignored.
							if(pageSandbox == null || pageSandbox.getAppSandbox() == null  ){
								return ;
							}
							
							imageDrawable = BitmapUtils.scaleImage(drawable, model.backgroundScale,
									(int) currentRect.width, (int) currentRect.height, scale);
							
							if (!Float.isNaN(model.backgroundAlpha)) {
								imageDrawable.setAlpha(ColorUtils.toNativeAlpha(model.backgroundAlpha));
							}
							
							reloaded[0] = true; 
							reloadBackground(innerView());
						}
					}, globalSandbox);
				} else {
					// No rect yet, so the image is loaded on a later `applyFrame`, which sees the
					// flag.
					needreflush = true;

				}

			} else if (model.backgroundImage instanceof String) {
				if (pageSandbox == null || pageSandbox.getAppSandbox() == null) {
					System.err.println("ERROR: Sandbox is null");
					return;
				}
				String s = model.backgroundImage + "";
				// Width in pixels the skin was designed for, baseline width times the default
				// scale, compared below with the real screen width.
				final int skin_width = (int) (globalSandbox.getBaselineWidth() * scale.getDefaultScale());
				final int resWidth = globalSandbox.mContext.getResources().getDisplayMetrics().widthPixels;

				if (model.backgroundScale != null && model.backgroundScale.startsWith("clip") && resWidth != skin_width) {
					String file = "app:///ninepath/" + new String(Hex.encodeHex(DigestUtils.md5(model.backgroundImage + ""))) + "-" + new File(s).getName();
					if (pageSandbox.getAppSandbox().resolveFile(file).exists()) {
						s = file;
					}
				}
				pageSandbox.getAppSandbox().loadImage(s, new DrawableLoadListener() {
					@Override
					public void onSucceed(RealtimeDrawable drawable) {
						if (model.backgroundScale != null && model.backgroundScale.startsWith("clip") && resWidth != skin_width) {
							File cacheFile = pageSandbox.getAppSandbox().resolveFile(
									"app:///ninepath/" + new String(Hex.encodeHex(DigestUtils.md5(model.backgroundImage + ""))) + "-"
											+ new File((String) model.backgroundImage).getName());

							if (!cacheFile.exists()) {
								try {
									if (!cacheFile.getParentFile().exists()) {
										cacheFile.getParentFile().mkdirs();
									}
									FileOutputStream out = new FileOutputStream(cacheFile);

									Bitmap oBitmap = drawable.getBitmap();

									// Resizes with integer arithmetic by the screen-to-design
									// ratio: design 720, screen 1080 turns a 100x50 bitmap into
									// 150x75.
									Bitmap bitmap = BitmapUtils.resizeImage(oBitmap, oBitmap.getWidth() * resWidth / skin_width, oBitmap.getHeight()
											* resWidth / skin_width);

									// The resized bitmap is written as PNG for later use, and this
									// load continues with the resized copy; a write error leaves
									// the original drawable in use.
									bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
									out.flush();
									out.close();

									drawable = new RealtimeDrawable(bitmap, globalSandbox);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						if (currentRect != null) {
							Drawable d = BitmapUtils.scaleImage(drawable, model.backgroundScale,
									(int) currentRect.width, (int) currentRect.height, scale);
							imageDrawable = d;
						} else {
							imageDrawable = null;
							// Without a rect the image layer is postponed to the next `applyFrame`
							// through `needreflush`.
							needreflush = true;
						}
						reloaded[0] = true;
						reloadBackground(innerView());
					}

					@Override
					public void onFailed() {
						imageDrawable = null;
						reloaded[0] = true;
						reloadBackground(innerView());
					}
				});
			} else {
				imageDrawable = null;
			}
		} else {
			imageDrawable = null;
		}

		if (!reloaded[0])
			reloadBackground(innerView());
	} 

	protected void reloadBackground(View innerView) {

		// Stacks whatever layers exist; with none the view still gets an empty LayerDrawable,
		// which clears the old background.
		ArrayList<Drawable> layers = new ArrayList<Drawable>(3);

		if (colorDrawable != null) {
			layers.add(colorDrawable);
		}

		if (gradientDrawable != null) {
			layers.add(gradientDrawable);
		}

		if (imageDrawable != null) {
			layers.add(imageDrawable);
		}

		if (borderDrawable != null) {
			layers.add(borderDrawable);
		}

		LayerDrawable ld = new LayerDrawable(layers.toArray(new Drawable[layers.size()]));

		// Background alpha applies to the whole stack, border included.
		if (!Float.isNaN(model.backgroundAlpha)) {

			ld.setAlpha(ColorUtils.toNativeAlpha(model.backgroundAlpha));
		}

		// 部分Widget可能取不到innerView
		if (innerView != null) {
			innerView.setBackgroundDrawable(ld);
		} else {
			System.out.println("reloadBackground on empty view.");
		}

	}

	@Override
	public LuaImage getSnapshot() {
		View inner = innerView();
		if (inner == null)
			return null;
		// The bitmap size comes from the last frame applied through `applyViewFrame`, in actual
		// pixels.
		Bitmap bi = Bitmap.createBitmap((int) rect.width, (int) rect.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bi);
		inner.draw(canvas);
		return LuaImage.create(bi);
	}

	@Override
	public LuaImage getContentSnapshot() {
		return getSnapshot();
	}

	@Override
	public void setElevation(float elevation) {
		// Elevation and translationZ exist only from API 21; on older platforms these calls do
		// nothing.
		if (Build.VERSION.SDK_INT >= 21) {
			View innerView = innerView();
			if (innerView != null) {
				innerView.setElevation(elevation);
			}
		}
	}

	@Override
	public void setTranslationZ(float translationZ) {
		if (Build.VERSION.SDK_INT >= 21) {
			View innerView = innerView();
			if (innerView != null) {
				innerView.setTranslationZ(translationZ);
			}
		}
	}

	@Override
	public void setClipChildren(boolean boo) {
		if (innerView() instanceof ViewGroup) {
			((ViewGroup) innerView()).setClipChildren(boo);
		}
	}

	/**
	 * Base widgets keep the measured size as is.
	 */
	public ESize reloadSize(ESize ESize) {
		return ESize;
	}

	protected int getDefaultBackgroundColor() {
		return 0;
	}

	/**
	 * Finishes an animated frame change: it records the target frame, applies it for real through
	 * `applyFrame`, clears the animation state, and posts the Lua end callback to the UI thread.
	 */
	public class CallBackAnimationChildListener implements Animator.AnimatorListener {
		View view;
		ERect rect;
		Object endfunc;

		public CallBackAnimationChildListener(ERect arg_rect, View view, Object func) {
			this.view = view;
			this.rect = arg_rect;
			this.endfunc = func;
		}

		@Override
		public void onAnimationCancel(Animator arg0) {
		}

		@Override
		public void onAnimationEnd(Animator arg0) {
			// The target frame is recorded even if the view has gone, so the next frame compare
			// still sees the latest frame.
			AbstractUIWidget.this.rect = this.rect;

			if (innerView() == null || isDestory()) {
				return;
			}

			innerView().clearAnimation();

			AbstractUIWidget.this.applyFrame(this.view, this.rect);
			AbstractUIWidget.this.needAnim = false;
			AbstractUIWidget.this.childAnmiTime = 0;
			CAPManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (endfunc != null) {
						if (endfunc instanceof LuaFunction) {
							((LuaFunction) endfunc).executeWithoutReturnValue();
						}
						OSUtils.unref(endfunc);
						endfunc = null;
					}
				}
			});
		}

		@Override
		public void onAnimationRepeat(Animator arg0) {

		}

		@Override
		public void onAnimationStart(Animator arg0) {

		}
	}

}
