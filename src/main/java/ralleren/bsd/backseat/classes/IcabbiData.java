/*
 * Holds one job's trip and payment values as a plain mutable record with a getter and setter per
 * field and no validation. The full constructor fills every field except email; the no-argument
 * one leaves price and extra at "0.00", the four doubles at 0 and the other fields null.
 */
package ralleren.bsd.backseat.classes;

public class IcabbiData {
	String jobID;
	String paymentID;
	/**
	 * Price and extra are kept as preformatted strings, unlike tolls, mileage, waitingPrice and
	 * distance, which are doubles.
	 */
	String price="0.00";
	String extra="0.00";
	String email;
	
	double tolls=0;
	String passengers;
	double mileage=0;
	String waiting;
	double waitingPrice=0;
	String paymentType;
	/**
	 * Charged mileage is a string, separate from the numeric mileage and distance fields.
	 */
	String chargedMileage;
	
	String jobStartTime;
	String jobEndTime;
	String tariff;
	double distance=0;
	
	/**
	 * Arguments do not follow the field order: jobId and paymentId come after chargedMileage, and
	 * price and extra after tariff, so callers passing positionally must match this list exactly.
	 */
	public IcabbiData(String passengers, String waiting,double waitingPrice,
			String paymentType, String chargedMileage, String jobId, String paymentId,String jobStartTime,String jobEndTime,String tariff,String price,String extra,double tolls,double mileage,double distance) {
		super();
		this.passengers = passengers;
		this.waiting = waiting;
		this.waitingPrice = waitingPrice;
		this.paymentType = paymentType;
		this.chargedMileage = chargedMileage;
		this.jobID = jobId;
		this.paymentID = paymentId;
		this.jobStartTime = jobStartTime;
		this.jobEndTime = jobEndTime;
		this.tariff = tariff;
		this.price = price;
		this.extra = extra;
		this.tolls = tolls;
		this.mileage = mileage;
		this.distance = distance;
	}

	public IcabbiData(){
		
	}
	
	public String getJobID() {
		return jobID;
	}

	public void setJobID(String jobId) {
		this.jobID = jobId;
	}

	public String getPaymentID() {
		return paymentID;
	}

	public void setPaymentID(String paymentId) {
		this.paymentID = paymentId;
	}
	
	
	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	public double getTolls() {
		return tolls;
	}

	public void setTolls(double tolls) {
		this.tolls = tolls;
	}

	public String getPassengers() {
		return passengers;
	}

	public void setPassengers(String passengers) {
		this.passengers = passengers;
	}


	/**
	 * getWaitaing and setWaitaing read and write the same waiting field as getWaiting and
	 * setWaiting, so either pair can be used.
	 */
	public String getWaitaing() {
		return waiting;
	}

	public void setWaitaing(String waiting) {
		this.waiting = waiting;
	}

	public double getWaitingPrice() {
		return waitingPrice;
	}

	public void setWaitingPrice(double waitingPrice) {
		this.waitingPrice = waitingPrice;
	}

	public double getMileage() {
		return mileage;
	}

	public void setMileage(double mileage) {
		this.mileage = mileage;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * The parameter is named tag, but the value is stored as the email.
	 */
	public void setEmail(String tag) {
		this.email = tag;
	}

	public String getJobStartTime() {
		return jobStartTime;
	}

	public void setJobStartTime(String jobStartTime) {
		this.jobStartTime = jobStartTime;
	}

	public String getJobEndTime() {
		return jobEndTime;
	}

	public void setJobEndTime(String jobEndTime) {
		this.jobEndTime = jobEndTime;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public String getChargedMileage() {
		return chargedMileage;
	}

	public void setChargedMileage(String chargedMileage) {
		this.chargedMileage = chargedMileage;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getTariff() {
		return tariff;
	}

	public void setTariff(String tariff) {
		this.tariff = tariff;
	}

	public String getWaiting() {
		return waiting;
	}

	public void setWaiting(String waiting) {
		this.waiting = waiting;
	}

}
