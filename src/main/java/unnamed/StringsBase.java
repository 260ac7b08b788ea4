package unnamed;

/** Base of StringOps; holds nothing of its own. */
public abstract class StringsBase {}
