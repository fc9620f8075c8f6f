// Stand-in for Flutter's FlutterActivity (the Flutter engine is not part of this build): a plain
// screen for one route, built the way Flutter builds it, that answers its caller like the route would.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class FlutterActivity extends Activity {
    public static NewEngineIntentBuilder withNewEngine() {
        return new NewEngineIntentBuilder();
    }

    public static class NewEngineIntentBuilder {
        private String initialRoute = "/";

        public NewEngineIntentBuilder initialRoute(String initialRoute) {
            this.initialRoute = initialRoute;
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, FlutterActivity.class).putExtra("route", initialRoute);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub shows the route name as plain text, whereas Flutter's activity starts an
        // engine and renders the route's Dart screen.
        TextView route = new TextView(this);
        route.setText(getIntent().getStringExtra("route"));
        setContentView(route);
    }

    /** What the route does when it ends with an answer: RESULT_OK with "flutterResponse". */
    public void respond(String response) {
        setResult(RESULT_OK, new Intent().putExtra("flutterResponse", response));
        finish();
    }
}
