/* Stand-in for the host platform's thread class: a plain named thread. */
package br.com.meldaria.module.thread;

public class SnkThread extends Thread {

    public SnkThread(Runnable target, String name) {
        super(target, name);
    }
}
