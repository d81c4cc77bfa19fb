package com.minedor.susugo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.minedor.susugo.activity.*;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PublishShotTmp extends AppTest {
	static void shot(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 720, 1280);
		Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream f = new FileOutputStream("/tmp/publish/" + name + ".png");
		b.compress(Bitmap.CompressFormat.PNG, 100, f);
		f.close();
	}
	@Test
	public void shots() throws Exception {
		loginNewUser("shot");
		Activity a = start(new Intent(RuntimeEnvironment.getApplication(), PublishProductActivity.class).putExtra("from", 1).putExtra("preorderway", "01801"));
		a.findViewById(R.id.radioGrab).performClick();
		shot(a, "publish");
		shot(start(new Intent(RuntimeEnvironment.getApplication(), ChoiceCountryActivity.class)), "country");
		shot(start(new Intent(RuntimeEnvironment.getApplication(), PublishSuccessActivity.class).putExtra("product_id", "1").putExtra("status", "00801").putExtra("preorderway", "01801")), "success");
	}
}
