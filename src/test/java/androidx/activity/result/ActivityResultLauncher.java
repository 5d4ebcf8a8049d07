// Compile-only stand-in so that tests can subclass the update library's FakeAppUpdateManager, one of
// whose overloads names this class: androidx.activity 1.0.0, which appcompat 1.1.0 brings, has none.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {}
