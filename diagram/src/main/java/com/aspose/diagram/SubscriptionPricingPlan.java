/*
 * Mutable holder pairing a Long id, null until set, with a PricingPlan through plain accessors.
 */
package com.aspose.diagram;

public class SubscriptionPricingPlan {

		private Long id;

		private PricingPlan pricingPlan;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		/**
		 * Bean-style property name here is pricing_plan, unlike the field.
		 */
		public PricingPlan getPricing_plan() {
			return pricingPlan;
		}

		public void setPricing_plan(PricingPlan pricingPlan) {
			this.pricingPlan = pricingPlan;
		}


	}
