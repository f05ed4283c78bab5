// Stand-in for the Intercom Android SDK's UserAttributes (not served by any registry; the
// customer-messaging service is not rebuilt, see Intercom): the name and email given to its builder.
package io.intercom.android.sdk;

public class UserAttributes {
	private final String name;
	private final String email;

	private UserAttributes(Builder builder) {
		this.name = builder.name;
		this.email = builder.email;
	}

	public static class Builder {
		private String name;
		private String email;

		public Builder withName(String name) {
			this.name = name;
			return this;
		}

		public Builder withEmail(String email) {
			this.email = email;
			return this;
		}

		public UserAttributes build() {
			return new UserAttributes(this);
		}
	}
}
