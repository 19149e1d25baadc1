/*
 * An activity whose only view is a Load button, and the activity itself handles that button's
 * clicks. A click opens an HTTP connection to localhost port 8080 and closes the response stream
 * on a 200 reply. If the request throws an IOException, the button is disabled.
 */
package com.example.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The example app: an activity, a click listener and a web request. */
public class MainActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setText("Load");
        button.setOnClickListener(this);
        setContentView(button);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        try {
            // getResponseCode sends the request itself, so a failure to connect surfaces here and
            // goes to the catch below.
            HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:8080/").openConnection();
            if (conn.getResponseCode() == 200) {
                InputStream in = conn.getInputStream();
                in.close();
            }
        } catch (IOException e) {
            // A failed request leaves the button disabled, so it can't be clicked again.
            view.setEnabled(false);
        }
    }
}
