// The start: runs the app under Robolectric with the stand-ins (the ECU, the phone, its GPS).
// It launches MyApp and MainActivity, makes the ECU stand-in the default device as a user does,
// waits for the link, logs in with the stand-in's code, keeps the app running for some seconds,
// prints the texts the main screen shows and saves a screenshot to target/main-screen.png.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.example.honzenproj.MainActivity;
import com.example.honzenproj.R;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.runUntil(() -> !host.app.m_VisibleBleList.isEmpty(), 5000);
		System.out.println("BLE 扫描: " + texts(main.findViewById(R.id.list_ble_main)));

		if (host.app.m_default_ble_device == null) {
			ListView list = main.findViewById(R.id.list_ble_main);
			list.performItemClick(list.getChildAt(0), 0, 0);
			Activity manage = Host.next();
			Host.run(200);
			ListView rows = manage.findViewById(R.id.ListView_Paired_Ble_Manage);
			rows.getChildAt(2).findViewById(R.id.Item_Check).performClick();
			System.out.println("设备详情: " + texts(rows) + " 默认设备=" + ((CheckBox) rows.getChildAt(2).findViewById(R.id.Item_Check)).isChecked());
			manage.finish();
		}
		Host.runUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 10000);
		Activity wait = Host.next();
		System.out.println("等待界面: " + (wait == null ? "-" : wait.getClass().getSimpleName()));
		Host.runUntil(() -> host.app.m_cur_connect_ble_device != null, 10000);
		System.out.println("已连接: " + (host.app.m_cur_connect_ble_device == null ? "否" : host.app.m_cur_connect_ble_device.m_str_name));

		if (!host.app.m_loginfo.isLogIn()) {
			((EditText) main.findViewById(R.id.edit_login_main)).setText(host.ecu.logInCode);
			main.findViewById(R.id.button_login_main).performClick();
		}
		Host.runUntil(() -> host.app.m_loginfo.isLogIn(), 5000);
		System.out.println("已登录: " + (host.app.m_loginfo.isLogIn() ? "是" : "否"));
		Host.run(3000);

		View root = main.getWindow().getDecorView();
		System.out.println("主界面: " + texts(root));
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("截图: target/main-screen.png");
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() > 0) {
				sb.append('[').append(t.toString().replace('\n', ' ')).append("] ");
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
