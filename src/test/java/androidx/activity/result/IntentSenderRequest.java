// Compile-only stand-in: see ActivityResultLauncher.
package androidx.activity.result;

public final class IntentSenderRequest {}
