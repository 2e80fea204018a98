/*
 * Holds a user's Google sign-in registration details (email, Google id, names, gender, date of
 * birth, user id), which are set only through the full constructor.
 */
package smart.trainer;

public class GooglePlusRegistration {
	private String email;
	private String googleid;
	private String first;
	private String last;
	private String gender;
	private String dob;
	private String userid;
	
	public GooglePlusRegistration () {}
	
	public GooglePlusRegistration(String email, String googleid, String first, String last, String gender, String dob, String userid) {
		this.email = email;
		this.googleid = googleid;
		this.first = first;
		this.last = last;
		this.gender = gender;
		this.dob = dob;
		this.userid = userid;
	}
	
	public void showGoogleSignin() {
		
	}
}
