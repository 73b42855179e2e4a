package com.lanvino.common.uiframework.screens

/** Coordinates the screens of one flow. */
interface ICoordinator
