package telrofen.thread;

import java.util.Vector;

/**
 * Starts and stops the threads of a program. The processor listener is the program object that
 * owns them, which the threads reach through getManager().getProcessorListener().
 */
public class ThreadManager
{
	private final Object mobjProcessorListener;
	private final Vector<ManageableThread> mvtThread = new Vector<>();

	public ThreadManager(Object objProcessorListener)
	{
		mobjProcessorListener = objProcessorListener;
	}

	public Object getProcessorListener()
	{
		return mobjProcessorListener;
	}

	public void startThread(ManageableThread thread)
	{
		thread.mmgrMain = this;
		mvtThread.addElement(thread);
		thread.start();
	}

	/**
	 * Sets each thread's command to 2 (stop) and waits until every one has ended.
	 */
	public void stopAll() throws InterruptedException
	{
		for(ManageableThread thread : mvtThread)
			thread.miThreadCommand = 2;
		for(ManageableThread thread : mvtThread)
			thread.join();
	}
}
