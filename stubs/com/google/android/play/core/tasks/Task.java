// Stand-in for Play's task: a result that is already there, handed to each listener at once.
package com.google.android.play.core.tasks;

public class Task<T> {

  private final T result;

  public Task(T result) {
    this.result = result;
  }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    // Calls back at once, inline; Play's task calls back later on the main thread.
    listener.onSuccess(result);
    return this;
  }
}
