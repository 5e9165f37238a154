package com.dratedor.app
class WatchActivity : android.app.Activity()
