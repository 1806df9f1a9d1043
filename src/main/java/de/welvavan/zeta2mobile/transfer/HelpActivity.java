/*
 * Shows the help screen: the activity_help layout, whose help_viewer text view renders the
 * help_content string resource as HTML.
 */
package de.welvavan.zeta2mobile.transfer;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import de.welvavan.zeta2mobile.R;
import de.welvavan.zeta2mobile.connect.Method;

public class HelpActivity extends Activity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
	Method.begin(savedInstanceState);
	try {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_help);

      TextView tv = findViewById(R.id.help_viewer);
      // Without this movement method, the links in the rendered HTML would not respond to taps.
      tv.setMovementMethod(LinkMovementMethod.getInstance());
      tv.setText(Html.fromHtml(getString(R.string.help_content)));
      Method.end();
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }
}
