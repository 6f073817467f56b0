package com.beldenix.flutter

import android.app.Activity

/**
 * The app's call screen. The plug-in opens it with a "beldenix:<id>" data URI (with
 * ANSWER_ACTION when the call is answered from its banner) and finishes it from hideCall.
 */
class CallActivity : Activity()
