package billing.sms.core;

/**
 * Stand-in for the outside SMS-billing SDK's listener type (the real SDK cannot be had). The game
 * only holds it and asks it to send one purchase message.
 */
public interface BreakListener {
	void send();
}
