// Stand-in for the Flutter engine's screen, the app's main screen that a tap on the widget opens.
// The engine is not rebuilt: this is a plain Activity.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
