package com.brarotra.payments.checkout3v;

/**
 * The outcome of a billing operation: the store's response code (0 is success; the helper's own
 * errors are negative) and a message that says what went wrong.
 */
public class IabResult 
{
	private final int mResponse;
	private final String mMessage;
	
	IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}
	
	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
	
	public boolean isFailure()
	{
		return !isSuccess();
	}
	
	/**
	 * The message ends with the response code and what it means, e.g.
	 * "Purchase failed (response 4: Item unavailable)".
	 */
	public String getMessage()
	{
		return mMessage + " (response " + mResponse + ": " + IabHelper.describe(mResponse) + ")";
	}
	
	@Override
	public String toString()
	{
		return "IabResult: " + getMessage();
	}
}
