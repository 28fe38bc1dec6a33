// Stand-in for Firebase's Realtime Database DatabaseError (not served here); the in-memory
// database never cancels a listener, so nothing makes one.
package com.google.firebase.database;

public class DatabaseError {
}
