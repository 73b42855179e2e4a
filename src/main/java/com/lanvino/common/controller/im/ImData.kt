package com.lanvino.common.controller.im

/** The app's instant messages; remote message sync writes into it. */
class ImData
