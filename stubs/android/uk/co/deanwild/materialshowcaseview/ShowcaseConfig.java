// Stand-in for MaterialShowcaseView, which no registry serves.
package uk.co.deanwild.materialshowcaseview;

/** Stands in for MaterialShowcaseView's ShowcaseConfig: the delay before a sequence shows its first tip. */
public class ShowcaseConfig {

    long delay = 0;

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
