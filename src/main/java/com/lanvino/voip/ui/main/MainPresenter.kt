/*
 * Empty presenter giving the main screen its required presenter type.
 */
package com.lanvino.voip.ui.main

import com.lanvino.common.uiframework.presenters.AbstractPresenter

class MainPresenter : AbstractPresenter()
