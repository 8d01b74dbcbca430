/*
 * Stand-in for Google Analytics v2's Transaction, which no registry serves: a transaction with its
 * items, built as the app builds them. Nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Both builders ignore their arguments, so built objects hold no ids, prices or costs, unlike the
 * real classes; addItem still stores items.
 */
public class Transaction {

	private final List<Item> items = new ArrayList<Item>();

	private Transaction() {
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public static class Builder {

		public Builder(String transactionId, long totalCostInMicros) {
		}

		public Builder setAffiliation(String affiliation) {
			return this;
		}

		public Builder setTotalTaxInMicros(long totalTaxInMicros) {
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			return this;
		}

		public Transaction build() {
			return new Transaction();
		}
	}

	public static class Item {

		private Item() {
		}

		public static class Builder {

			public Builder(String sku, String name, long priceInMicros, long quantity) {
			}

			public Builder setProductCategory(String productCategory) {
				return this;
			}

			public Item build() {
				return new Item();
			}
		}
	}
}
