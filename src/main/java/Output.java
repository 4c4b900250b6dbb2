/**
 * Where QueueDrainer hands the values it takes off its queue. Each value is the id of a sound row,
 * and it goes on to HG's own sound player.
 */
final class Output {
	/**
	 * Set while a value is being handed on; QueueDrainer takes nothing off its queue meanwhile.
	 */
	static boolean blocked = false;

	static void send(int id) {
		HG.queueSound(id);
	}

	static void begin(int id) {
		blocked = true;
		send(id);
	}

	static void end(int id) {
		blocked = false;
	}

	static void tick() {
		blocked = false;
	}
}
