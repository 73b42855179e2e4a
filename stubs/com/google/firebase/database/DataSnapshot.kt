/*
 * Stand-in for the realtime database client (com.google.firebase:firebase-database is not served):
 * the value read from one node of the in-memory tree.
 */
package com.google.firebase.database

class DataSnapshot internal constructor(val value: Any?)
