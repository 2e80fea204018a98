/*
 * Stand-in for Google Play services' PlusClient (Google sign-in, not rebuilt here).
 * connect() answers on the main thread as the phone's Google account: the first AccountManager
 * account of type com.google gives the account name and the person's id; the fields it has no
 * source for are empty, and the gender is "other". With no such account the connection fails
 * with a result that has no resolution.
 */
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient {

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener listener;
	private Account account;

	private PlusClient(Builder builder) {
		context = builder.context;
		callbacks = builder.callbacks;
		listener = builder.listener;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
				if (accounts.length == 0) {
					listener.onConnectionFailed(new ConnectionResult());
				} else {
					account = accounts[0];
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		if (account != null) {
			account = null;
			callbacks.onDisconnected();
		}
	}

	public boolean isConnected() {
		return account != null;
	}

	public String getAccountName() {
		return account.name;
	}

	public Person getCurrentPerson() {
		return new Person(account.name);
	}

	public static class Builder {
		private final Context context;
		private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
		private final GooglePlayServicesClient.OnConnectionFailedListener listener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener listener) {
			this.context = context;
			this.callbacks = callbacks;
			this.listener = listener;
		}

		public Builder setActions(String... actions) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(this);
		}
	}

	public static class Person {
		private final String id;

		Person(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public boolean hasBirthday() {
			return false;
		}

		public String getBirthday() {
			return "";
		}

		public Name getName() {
			return new Name();
		}

		public int getGender() {
			return 2;
		}

		public static class Name {
			public String getGivenName() {
				return "";
			}

			public String getFamilyName() {
				return "";
			}
		}
	}
}
