package com.draledor.traveldoor.bean;

/**
 * A priced flight itinerary: its legs and its pricing options as JSON.
 */
public class Itinerary {

	private String outboundLegId;
	private String inboundLegId;
	private String pricingOptionsJson;
	private String bookingDetailsLink;

	public Itinerary(String outboundLegId, String inboundLegId, String pricingOptionsJson, String bookingDetailsLink) {
		this.outboundLegId = outboundLegId;
		this.inboundLegId = inboundLegId;
		this.pricingOptionsJson = pricingOptionsJson;
		this.bookingDetailsLink = bookingDetailsLink;
	}

	public String getOutboundLegId() {
		return outboundLegId;
	}

	public String getInboundLegId() {
		return inboundLegId;
	}

	public String getPricingOptionsJson() {
		return pricingOptionsJson;
	}

	public String getBookingDetailsLink() {
		return bookingDetailsLink;
	}

}
