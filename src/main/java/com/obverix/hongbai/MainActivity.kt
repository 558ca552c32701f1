/*
 * Flutter activity hosting the app's main Dart UI, with no native additions.
 */
package com.obverix.hongbai

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
