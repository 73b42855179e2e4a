package com.lanvino.common.uiframework.screens

/** Implemented by the enums that list a flow's screens. */
interface IScreenEnum
