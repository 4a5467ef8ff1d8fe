/*
 * Connects Lua scripts to the WeChat open SDK: it sends share, payment, login-authorization and
 * mini-program launch requests, and routes the asynchronous reply back to a Lua callback. share,
 * pay and auth each store their config map in last before sending. onResp reads an "onResp"
 * LuaFunction from that map, passes it a property map built from the response, then clears last,
 * so a newer call replaces the callback of an older pending one. share needs the LuaState given to
 * setCurrentState to resolve sandbox-relative file paths. On newer app and OS versions, shared
 * images are staged as files and exposed through a FileProvider URI.
 */
package com.hp.eos.android.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.utils.CLog;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Declared a singleton service, so one IWXAPI handle registered under wxid serves every request.
 */
public class LUA_WeixinService extends AbstractLuaTableCompatible implements LuaTableCompatibleState,IService,
        IWXAPIEventHandler {
	
	private Context context;
	/**
	 * Replaced by registerApp and setApi, and used by every send and by getInstalled.
	 */
	public IWXAPI api;
	
	/**
	 * Config map of the request awaiting a reply, or null when none is pending; onResp reads its
	 * callback and then clears it.
	 */
	private Map<?, ?> last;
	
	/**
	 * share uses this for OSUtils.getSandbox, so setCurrentState must run before a media share.
	 */
	private LuaState L;
	
	
	private String wxid;
	
	/**
	 * The handle is created and registered with the app id at once, so requests can be sent
	 * straight after construction.
	 */
	public LUA_WeixinService(Context context,String wxid){
		this.wxid=wxid;
		this.context=context;
		api = WXAPIFactory.createWXAPI(context, wxid);
		api.registerApp(wxid);		
		this.wxid=wxid;
	}

	public String getWxid() {
		return wxid;
	}

	public void setWxid(String wxid) {
		this.wxid = wxid;
	}

	public IWXAPI getApi() {
		return api;
	}

	public void setApi(IWXAPI api) {
		this.api = api;
	}


	/**
	 * The old handle is unregistered before a new one is created, so only the new id stays
	 * registered. wxid is updated too, which changes the appId that pay sends. Returns the SDK's
	 * registration result.
	 */
	public boolean registerApp(String wxid){
		if(null!=api){
			api.unregisterApp();
		}
		api=WXAPIFactory.createWXAPI(context, wxid);
		this.wxid=wxid;
		return api.registerApp(wxid);
	}


	@Override
	public void setCurrentState(LuaState state) {
		this.L = state;
	}


	/**
	 * Returns false for a null cfg, otherwise the sendReq result. "kind" picks a text or a media
	 * message; any other kind sends a request with no message. A scene other than "session",
	 * "timeline" or "favorite" leaves req.scene at its default.
	 */
	public boolean share(Map<?,?> cfg){
		if(null==cfg)return false;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// String.valueOf turns a missing kind into "null", which matches neither branch.
		String kind = String.valueOf(cfg.get("kind"));		
		if("text".equalsIgnoreCase(kind)){
			String data = String.valueOf(cfg.get("text"));			
			WXMediaMessage msg = new WXMediaMessage();
			WXTextObject textObj = new WXTextObject();
			textObj.text = data;
			msg.mediaObject = textObj;
			msg.description = data;
			req.message = msg;
			// The transaction is the kind plus the current millis, for example "text" at 123 gives
			// "text123".
			req.transaction = buildTransaction(kind);
		}else if("media".equalsIgnoreCase(kind)){
			String mediaType = String.valueOf(cfg.get("mediatype"));
			// The image branch calls url.startsWith, so image shares need a string url.
			String url = (String)cfg.get("url");						
			req.transaction = buildTransaction(mediaType);
			WXMediaMessage msg = new WXMediaMessage();		
			msg.title=(String)cfg.get("title");
			msg.description=(String)cfg.get("description");
			req.message = msg;
			AppSandbox sandbox=OSUtils.getSandbox(L);
			// The thumbnail is read only when it is a string path. A read failure leaves thumbData
			// unset, and the share still goes ahead.
			if(cfg.get("thumbnail") instanceof String){
				File thumb=sandbox.resolveFile((String)cfg.get("thumbnail"));
				try {
					msg.thumbData=FileUtils.readFileToByteArray(thumb);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if("image".equalsIgnoreCase(mediaType)){
				WXImageObject imgObj = new WXImageObject();		
				// On the newer path the image must reach the other app as a content URI, so remote
				// images are first downloaded and saved locally. Glide's get() blocks until the
				// 1000x1000 bitmap is ready.
				if(api.getWXAppSupportAPI()>=0x27000D00 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
					String path="";
					if(url.startsWith("http")){
						Bitmap bitmap=null;
						try {
							bitmap = Glide.with(context)
									.asBitmap()
									.load(url)
									.into(1000,1000).get();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Named by the current millis inside an "image" folder of the external
						// cache; the folder is created when missing.
						File image=new File(context.getExternalCacheDir(),"image/"+System.currentTimeMillis()+".jpg");
						if(image.getParentFile()!=null && !image.getParentFile().exists()){
							image.getParentFile().mkdirs();
						}
						path=image.getAbsolutePath();
						// A copy is passed because saveBitmap recycles what it is given. If the
						// download failed, null is passed, nothing is written, and getFileUri then
						// returns null for the missing file.
						saveBitmap(bitmap==null?null:bitmap.copy(bitmap.getConfig(),false),image);
					}else{
						path=sandbox.resolveFile(url).getAbsolutePath();
					}
					imgObj.imagePath=getFileUri(context,new File(path));
				}else{
					// On older app or OS versions a remote URL or a plain absolute path is handed
					// over directly.
					if(url.startsWith("http")){
						imgObj.imagePath=url;
					}else{
						imgObj.imagePath=sandbox.resolveFile(url).getAbsolutePath();
					}
				}
				msg.mediaObject = imgObj;
			}else if("emoticon".equalsIgnoreCase(mediaType)){
				WXEmojiObject obj = new WXEmojiObject();
				try {
					// If resolving the canonical path throws, emojiPath stays unset.
					obj.emojiPath = sandbox.resolveFile(url).getCanonicalPath();
				} catch (IOException e) {
					e.printStackTrace();
				}
				msg.mediaObject = obj;
			}else if("webpage".equalsIgnoreCase(mediaType)){
				WXWebpageObject webObj = new WXWebpageObject();
				webObj.webpageUrl = url;
				msg.mediaObject=webObj;
			}else if("program".equalsIgnoreCase(mediaType)){
				WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
				miniProgramObj.webpageUrl=(String)cfg.get("webpageurl");//低版本微信不支持，点击后启动的页面。可不填
				// Either key spelling is accepted; "username" wins when both are present.
				if(cfg.containsKey("username") || cfg.containsKey("userName")){
					miniProgramObj.userName=String.valueOf(cfg.containsKey("username")?cfg.get("username"):cfg.get("userName"));
				}
				miniProgramObj.path=(String)cfg.get("path");
				if(cfg.get("miniprogramType")!=null){
					try{
						// Parsing through float accepts Lua numbers such as 2.0 and turns them
						// into 2; a value that does not parse leaves the default type.
						miniProgramObj.miniprogramType=Float.valueOf(Float.parseFloat(String.valueOf(cfg.get("miniprogramType")))).intValue();
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}
				msg.mediaObject = miniProgramObj;
			}
		}

		Object scene = cfg.get("scene");
		
		if("session".equals(scene)){
			req.scene=SendMessageToWX.Req.WXSceneSession;
		}else if("timeline".equals(scene)){
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}else if("favorite".equals(scene)){
			req.scene = SendMessageToWX.Req.WXSceneFavorite;
		}
		
		// Stored just before sending so that onResp can find this request's "onResp" callback.
		last = cfg;
		return api.sendReq(req);
	}

	/**
	 * 获取文件Uri
	 */
	String getFileUri(Context context, File file) {
		String urlpath;
		// Returns null for a null or missing file, for example when an image download produced
		// nothing.
		if (file == null || !file.exists()) {
			return null;
		}
		// The authority is the package name plus "." plus the fileprovider name from the global
		// sandbox config, and it must match the provider declared for the app.
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + "." + CAPManager.getLastGlobalSandbox().getConfig().getFileprovider(), file);
		//7.0以上要使用FileProvider

		urlpath = uri.toString();
		// Without this read grant the receiving app cannot open the content URI.
		context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		//必须要添加微信访问权限,否则会闪退

		return urlpath;
	}


	/**
	 * Returns false for a null cfg. Each field is cast to String, so values must already be
	 * strings in the map. appId comes from wxid, so it follows registerApp.
	 */
	public boolean pay(Map<?,?> cfg){
		if(null==cfg)return false;		
		PayReq req = new PayReq();
		req.transaction = buildTransaction("pay");
		req.appId=wxid;
		req.packageValue=(String)cfg.get("package");//例如：Sign=WXPay
		req.nonceStr=(String)cfg.get("nonceStr");//随机字符串，请重新生成
		req.partnerId=(String)cfg.get("partnerId");
		
		req.prepayId=(String)cfg.get("prepayId");//从服务端获取
		req.sign=(String)cfg.get("sign");//参数签名
		req.timeStamp=(String)cfg.get("timeStamp");//时间戳，不是此时时间
		last = cfg;
		return api.sendReq(req);	
	}
	
	public boolean auth(Map<?,?> cfg){
		SendAuth.Req req=new SendAuth.Req();
		// When no scope is given, "snsapi_userinfo" is used.
		req.state=(String) cfg.get("state");
		req.scope=(String) cfg.get("scope");
		if(req.scope==null){
			req.scope="snsapi_userinfo";
		}
		last = cfg;
		return api.sendReq(req);
	}
	
	
	/**
	 * Reads the id from "originId" and defaults the type to 0. It leaves last untouched, so it
	 * registers no callback of its own.
	 */
	public boolean openminiprogram(Map<?,?> req){
		WXLaunchMiniProgram.Req lancMiniReq = new WXLaunchMiniProgram.Req();
		lancMiniReq.userName =  (String)req.get("originId"); // 填小程序原始id
		lancMiniReq.path =  (String)req.get("path");                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
		lancMiniReq.miniprogramType = 0;// 可选打开 开发版，体验版和正式版
		if(req.get("miniprogramType")!=null){
			try{
				lancMiniReq.miniprogramType=Float.valueOf(Float.parseFloat(String.valueOf(req.get("miniprogramType")))).intValue();
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
		return api.sendReq(lancMiniReq);
	}

	/**
	 * Returns false and logs on a null map. Unlike share, the type key here is "miniProgramType",
	 * with a capital P.
	 */
	public boolean launchMiniProgram(Map<?, ?> req){
		if(null==req){
			CLog.d("wxservice", "invaild args on weixin launchMiniProgram");
			return false;
		}
		WXLaunchMiniProgram.Req lancMiniReq = new WXLaunchMiniProgram.Req();
		if(req.containsKey("username") || req.containsKey("userName")){
			lancMiniReq.userName =  String.valueOf(req.containsKey("username")?req.get("username"):req.get("userName")); // 填小程序原始id
		}
		// A missing path stays null so the home page opens.
		lancMiniReq.path =  req.get("path")==null?null:String.valueOf(req.get("path"));                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
		if(req.get("miniProgramType")!=null){
			try{
				lancMiniReq.miniprogramType=Float.valueOf(Float.parseFloat(String.valueOf(req.get("miniProgramType")))).intValue();
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
		return api.sendReq(lancMiniReq);
	}

	/**
	 * Appends the current millis to the prefix; a null prefix gives just the millis.
	 */
	private String buildTransaction(String str){
		return str==null?String.valueOf(System.currentTimeMillis()):str+String.valueOf(System.currentTimeMillis());
	}

	@Override
	public void onReq(BaseReq arg0) {
		System.out.println("onReq");
	}

	/**
	 * Every reply gets the common fields. Pay, auth and mini-program replies also get their own
	 * extra fields, and share replies add nothing more. last is cleared even when there is no
	 * callback, so each reply is delivered at most once.
	 */
	@Override
	public void onResp(BaseResp response) {
		LuaFunction callback = null;
		if(last != null ){
			callback = (LuaFunction) last.get("onResp");
		}
		if(callback != null){
			Map<String,Object> props = new HashMap<>();
			props.put("errCode", response.errCode);
			props.put("errStr", response.errStr);
			props.put("type", response.getType());
			props.put("openId", response.openId);
			props.put("transaction", response.transaction);
			if(response instanceof PayResp){
				PayResp payResp = (PayResp) response;
				props.put("returnKey", payResp.returnKey);
			}else if(response instanceof SendMessageToWX.Resp){
				
			}else if(response instanceof SendAuth.Resp){
				SendAuth.Resp sendAuth = (SendAuth.Resp) response;
				props.put("code", sendAuth.code);
				props.put("country", sendAuth.country);
				props.put("lang", sendAuth.lang);
				props.put("state", sendAuth.state);
				props.put("url", sendAuth.url);
			}else if(response instanceof WXLaunchMiniProgram.Resp){
				WXLaunchMiniProgram.Resp resp = (WXLaunchMiniProgram.Resp) response;
				props.put("extMsg",resp.extMsg);
			}

			callback.executeWithoutReturnValue(props);
		}
		last = null;

	}

	/**
	 * True while a share, pay or auth request is waiting for its reply.
	 */
	public boolean canHandleResponse(){
		return last!=null?true:false;
	}
	
	
	public boolean _LUA_getInstalled(){
		return getInstalled();
	}
	
	public boolean getInstalled(){
		return api.isWXAppInstalled();
	}

	/**
	 * 保存图片到本地
	 *
	 * @param bitmap
	 * @param file
	 */
	void saveBitmap(Bitmap bitmap, File file) {
		// Returns early for a null bitmap. The data is written as PNG at quality 100 whatever the
		// file extension, and the bitmap is recycled afterwards even if writing failed, so callers
		// must not reuse it.
		Log.e(CAPManager.TAG, "保存图片");
		if (bitmap == null) {
			return;
		}

		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!bitmap.isRecycled()) {
			bitmap.recycle();
		}

	}

	@Override
	public boolean singleton() {
		return true;
	}
}
