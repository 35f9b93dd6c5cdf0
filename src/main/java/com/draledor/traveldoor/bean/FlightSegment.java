package com.draledor.traveldoor.bean;

/**
 * One flight of a leg (the Segments list of the booking details).
 */
public class FlightSegment {

	private int id;
	private int originStation;
	private int destinationStation;
	private String departureDateTime;
	private String arrivalDateTime;
	private int carrier;
	private int operatingCarrier;
	private int duration;
	private int flightNumber;
	private String journeyMode;
	private String directionality;

	public FlightSegment(int id, int originStation, int destinationStation, String departureDateTime, String arrivalDateTime, int carrier, int operatingCarrier, int duration, int flightNumber, String journeyMode, String directionality) {
		this.id = id;
		this.originStation = originStation;
		this.destinationStation = destinationStation;
		this.departureDateTime = departureDateTime;
		this.arrivalDateTime = arrivalDateTime;
		this.carrier = carrier;
		this.operatingCarrier = operatingCarrier;
		this.duration = duration;
		this.flightNumber = flightNumber;
		this.journeyMode = journeyMode;
		this.directionality = directionality;
	}

	public String getDepartureDateTime() {
		return departureDateTime;
	}

	public String getArrivalDateTime() {
		return arrivalDateTime;
	}

	public int getOriginStation() {
		return originStation;
	}

	public int getDestinationStation() {
		return destinationStation;
	}

	public int getDuration() {
		return duration;
	}

	public int getCarrier() {
		return carrier;
	}

	public int getFlightNumber() {
		return flightNumber;
	}

	public String getDirectionality() {
		return directionality;
	}

}
