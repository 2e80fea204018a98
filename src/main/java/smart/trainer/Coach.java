/*
 * Holds one coach's id, name, coming-soon flag, two date strings and an image value, all as
 * strings. The fields are filled by the constructors and read through getters, and only the image
 * has a setter. The no-argument constructor sets every field except the image to an empty string
 * and leaves the image null.
 */
package smart.trainer;

public class Coach {
	private String coachid;
	private String name;
	private String coachimage;
	public String getCoachid() {
		return coachid;
	}
	public String getName() {
		return name;
	}
	private String comingsoon;
	public String getComingsoon() {
		return comingsoon;
	}
	private String dateserver;
	public String getDateserver() {
		return dateserver;
	}
	private String dateapp;
	public String getDateapp() {
		return dateapp;
	}
	public String getCoachimage() {
		return coachimage;
	}
	public void setCoachimage(String coachimage) {
		this.coachimage = coachimage;
	}
	public Coach() {
		this.coachid = "";
		this.name = "";
		this.comingsoon = "";
		this.dateserver = "";
		this.dateapp = "";
	}
	public Coach(String coachid, String name, String comingsoon, String dateserver, String dateapp) {
		this.coachid = coachid;
		this.name = name;
		this.comingsoon = comingsoon;
		this.dateserver = dateserver;
		this.dateapp = dateapp;
	}
}
