// Stand-in for Play's task success listener (the Play Store isn't on these machines).
package com.google.android.play.core.tasks;

public interface OnSuccessListener<T> {

  void onSuccess(T result);
}
