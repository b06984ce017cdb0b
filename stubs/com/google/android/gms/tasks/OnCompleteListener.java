// Stand-in for Play services' task listener (Play Games is a sign-in service that no registry
// here serves).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
