package com.lanvino.common.rx

/**
 * The item of a stream that only says "something changed"; it carries no data.
 */
object GenericSignal
