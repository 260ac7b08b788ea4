/*
 * Empty base class that only extends AppUtil.
 */
package unnamed;

public abstract class BaseTask extends AppUtil {}
