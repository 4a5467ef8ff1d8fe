package com.hp.eos.android.service;
import android.graphics.*;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.service.zbar.ZbarView;
import org.junit.Test; import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.nio.file.*;
@RunWith(RobolectricTestRunner.class)
public class ZDebugTest {
  @Test public void z() throws Exception {
    byte[] b = Files.readAllBytes(Paths.get("src/test/resources/apps/services/qr.png"));
    Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
    System.out.println("bm " + bm.getWidth() + " px " + Integer.toHexString(bm.getPixel(0,0)) + " " + Integer.toHexString(bm.getPixel(42,42)));
    LuaImage img = LuaImage.create(bm);
    byte[] png = img.getPNGData();
    System.out.println("png " + png.length);
    Bitmap bm2 = BitmapFactory.decodeByteArray(png, 0, png.length);
    System.out.println("bm2 " + bm2.getWidth() + " px " + Integer.toHexString(bm2.getPixel(0,0)));
    System.out.println("direct " + new ZbarView().decoder(b, 84, 84));
    System.out.println("scan " + new LUA_ZBarService().scanImage(img));
  }
}
