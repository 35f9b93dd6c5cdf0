package com.draledor.traveldoor.bean;

/**
 * One way of a flight itinerary (the Legs list of the travel-price API).
 */
public class Leg {

	private String id;
	private int originStation;
	private int destinationStation;
	private String departure;
	private String arrival;
	private int duration;
	private String journeyMode;
	private String stopsJson;
	private int carrierId;
	private String operatingCarriers;
	private String directionality;

	public Leg(String id, int originStation, int destinationStation, String departure, String arrival, int duration, String journeyMode, String stopsJson, int carrierId, String operatingCarriers, String directionality) {
		this.id = id;
		this.originStation = originStation;
		this.destinationStation = destinationStation;
		this.departure = departure;
		this.arrival = arrival;
		this.duration = duration;
		this.journeyMode = journeyMode;
		this.stopsJson = stopsJson;
		this.carrierId = carrierId;
		this.operatingCarriers = operatingCarriers;
		this.directionality = directionality;
	}

	public String getId() {
		return id;
	}

	public int getOriginStation() {
		return originStation;
	}

	public int getDestinationStation() {
		return destinationStation;
	}

	public String getDeparture() {
		return departure;
	}

	public String getArrival() {
		return arrival;
	}

	public int getDuration() {
		return duration;
	}

	public int getCarrierId() {
		return carrierId;
	}

	public String getStopsJson() {
		return stopsJson;
	}

}
