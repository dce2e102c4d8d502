package elmero.proguard;

/**
 * Marker interfaces telling the ProGuard configuration what to keep in a class that implements
 * one; they declare nothing.
 */
public interface IProguard {
	/** Keep the member names. */
	interface ProtectMembers {
	}

	/** Keep the class name and the member names. */
	interface ProtectClassAndMembers {
	}

	/** Keep the constructors (the class is built by reflection). */
	interface ProtectConstructs {
	}

	/** Keep the class name and its constructors. */
	interface ProtectClassAndConstruct {
	}
}
