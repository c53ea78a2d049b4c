package zenvizo.superviser;

/**
 * A workflow engine called by a process through a java port; its JNDI name is the method called.
 */
public class W4Cell extends JavaCell {
}
