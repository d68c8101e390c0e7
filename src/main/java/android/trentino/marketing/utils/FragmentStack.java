/*
 * Keeps its own stack of fragments that mirrors what one container of a FragmentActivity shows,
 * and commits a FragmentTransaction with slide animations on each push or pop. After a commit the
 * listener gets onAnimationStart at once, and onAnimationEnd later through a delayed handler
 * message. The delay is the slide_in_right duration plus 500 ms. addFragment and removeFragment
 * change only the bookkeeping, not the screen. Operations that change the stack lock on mStack, so
 * the two-argument constructor must have created it first.
 */
package android.trentino.marketing.utils;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import it.sybevia.android.it.R;

import java.util.Stack;

public class FragmentStack {
    private Stack<Fragment> mStack;
    private int mIdContainer;
    private FragmentActivity mContext;
    private Animation.AnimationListener listener;

    /**
     * Static, so the most recently constructed stack sets the delay for all of them; for example,
     * a 300 ms slide gives 800 ms.
     */
    private static long FRAGMENT_TRANSITION_DELAY;

    /**
     * Bound to the Looper of the thread that creates the stack. Each delayed message reports
     * onAnimationEnd to the current listener.
     */
    private Handler transitionStackHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(listener != null)
                listener.onAnimationEnd(null);
        }
    };

    /**
     * Leaves the stack, container and activity unset, so the stack methods need the other
     * constructor.
     */
    public FragmentStack(){}

    public FragmentStack(FragmentActivity c,int container) {
        mContext = c;
        mIdContainer = container;
        mStack = new Stack<Fragment>();

        Animation anim = AnimationUtils.loadAnimation(c,R.animator.slide_in_right);
        FRAGMENT_TRANSITION_DELAY = anim.getDuration()+500;
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        this.listener = listener;
    }

    /**
     * Records f without a transaction, for a fragment that is already shown, and reports the
     * animation end immediately.
     */
    public void addFragment(Fragment f){
        synchronized(mStack){
            mStack.push(f);
            if(listener != null)
                listener.onAnimationEnd(null);
        }
    }

    /**
     * Drops the top entry without touching the screen; on an empty stack, remove throws
     * ArrayIndexOutOfBoundsException.
     */
    public Fragment removeFragment(){
        synchronized(mStack){
            return mStack.remove(mStack.size()-1);
        }
    }

    public void pushStack(Fragment f){
        synchronized(mStack){
            mStack.push(f);
            FragmentTransaction ft = mContext.getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_left);
            ft.replace(mIdContainer, f);
            ft.commit();
            if(listener != null)
                listener.onAnimationStart(null);

            transitionStackHandler.sendEmptyMessageDelayed(0,FRAGMENT_TRANSITION_DELAY);
        }
    }

    /**
     * Uses add instead of replace, so the previous fragment stays in the container underneath f.
     */
    public void pushStack(Fragment f,int pushEnter,int pushExit,int popEnter,int popExit){
        synchronized(mStack){
            mStack.push(f);
            FragmentTransaction ft = mContext.getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(pushEnter,pushExit,popEnter,popExit);
            ft.add(mIdContainer, f);
            ft.commit();
            if(listener!=null)
                listener.onAnimationStart(null);

            transitionStackHandler.sendEmptyMessageDelayed(0,FRAGMENT_TRANSITION_DELAY);
        }
    }

    /**
     * Pops the top entry, but pushes it back and returns null if nothing would remain or the new
     * top has the same getId(). Otherwise it shows the new top with left slides and returns the
     * popped fragment. An empty stack throws EmptyStackException.
     */
    public Fragment pop(){
        synchronized(mStack){
            Fragment f =  mStack.pop();
            if(mStack.isEmpty() || f.getId() == mStack.peek().getId()){
                mStack.push(f);
                f = null;
            }
            else
            {
                FragmentTransaction ft = mContext.getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                ft.replace(mIdContainer, mStack.peek());
                ft.commit();
                if(listener != null)
                    listener.onAnimationStart(null);

                transitionStackHandler.sendEmptyMessageDelayed(0, FRAGMENT_TRANSITION_DELAY);
            }
            return f;
        }
    }

    /**
     * Keeps only the bottom fragment, shows it animated and returns it. It returns null and
     * changes nothing when the bottom and top have the same id.
     */
    public Fragment popToRootAnimated(){
        synchronized(mStack){
            Fragment f =  mStack.get(0);
            if(f.getId() == mStack.peek().getId()){
                f = null;
            }
            else
            {
                mStack.clear();
                mStack.add(f);
                FragmentTransaction ft = mContext.getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                ft.replace(mIdContainer, mStack.peek());
                ft.commit();
                if(listener != null)
                    listener.onAnimationStart(null);

                transitionStackHandler.sendEmptyMessageDelayed(0,FRAGMENT_TRANSITION_DELAY);
            }
            return f;
        }
    }

    /**
     * Same as popToRootAnimated, but with no animations and no listener callbacks.
     */
    public Fragment popToRoot(){
        synchronized(mStack){
            Fragment f =  mStack.get(0);
            if(f.getId() == mStack.peek().getId()){
                f = null;
            }
            else
            {
                mStack.clear();
                mStack.add(f);
                FragmentTransaction ft = mContext.getSupportFragmentManager().beginTransaction();
                ft.replace(mIdContainer, mStack.peek());
                ft.commit();
            }
            return f;
        }
    }

    /**
     * Unlike getTopFragment, this commits a replace with the top fragment on every call.
     */
    public Fragment peek(){
        synchronized(mStack){
            Fragment f = mStack.peek();
            FragmentTransaction ft = mContext.getSupportFragmentManager().beginTransaction();
            ft.replace(mIdContainer, mStack.peek());
            ft.commit();
            return f;
        }
    }

    /**
     * Read-only lookup that returns null on an empty stack.
     */
    public Fragment getTopFragment(){
        synchronized(mStack){
            Fragment f = null;
            if(mStack!=null){
                if(mStack.size()>0){
                    f = mStack.peek();
                }
            }
            return f;
        }
    }

    public int size(){
        return mStack.size();
    }

    public boolean isEmpty(){
        return mStack.isEmpty();
    }

    /**
     * Matches the exact class, not subclasses, scanning from the bottom, so the oldest instance
     * wins. Not locked.
     */
    public Fragment getFragmentInStackByClass(Class fragment) {
        for(int i = 0;i<mStack.size();i++){
            if(mStack.get(i).getClass().equals(fragment))
                return mStack.get(i);
        }

        return null;
    }

}
