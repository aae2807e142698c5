// Stand-in for Google Play services' asynchronous result: here every task is complete when it is
// returned, holding either a result or the exception it failed with, and listeners run at once.
package com.google.android.gms.tasks;

public class Task<TResult>
{
	private final TResult result;
	private final Exception error;

	public Task(TResult result, Exception error)
	{
		this.result = result;
		this.error = error;
	}

	// Throws the failure when it is of the given type; any other failure is wrapped.
	public <X extends Throwable> TResult getResult(Class<X> type) throws X
	{
		if (type.isInstance(error))
			throw type.cast(error);
		if (error != null)
			throw new RuntimeException(error);
		return result;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener)
	{
		if (error == null)
			listener.onSuccess(result);
		return this;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
	{
		listener.onComplete(this);
		return this;
	}
}
