package javacard.framework;

/**
 * <p>Dispatcher used by JCWDE; it delegates to the base dispatcher.
 */
public class JCWDEDispatcher extends Dispatcher {

	protected static Dispatcher theDispatcher = null;

	/**
	 * <p>When this method is called the first time a new dispatcher instance
	 * is created and stored in theDispatcher. It is then installed as the
	 * base dispatcher and <code>Dispatcher.main()</code> is called.</p> 
	 */ 
	public static void main() {
		
		// Created on the first call and reused on every later call to main.
		if(theDispatcher==null)
			theDispatcher = new JCWDEDispatcher();
		
		// This assigns the base Dispatcher's static theDispatcher, which the same-named field here
		// hides, so Dispatcher.main runs with this subclass instance.
		Dispatcher.theDispatcher = theDispatcher;
		Dispatcher.main();
  }
  
  protected void selectAPDU(APDU theAPDU){
  	super.selectAPDU(theAPDU);
  }

	protected void undoReceive(){
		super.undoReceive();
	}

}
