package com.core.x_tunnel

import app.tauri.TauriActivity

/** The app's activity; as in any Tauri app it extends Tauri's activity. */
class MainActivity : TauriActivity()
