// Stand-in for the Chartboost SDK impression activity; the project only names its class.
package com.chartboost.sdk.view;

import android.app.Activity;

public class CBImpressionActivity extends Activity {
}
