package kd.epm.eb.common.analysereport.pojo.condition;

/**
 * One result group of a multi-result condition: its condition rows and what to show when they hold
 * (warning graph, words, whether to show the number).
 */
public class ResultJdCondition extends JudgeCondition {

    private static final long serialVersionUID = 1L;

    private String graph;
    private String word;
    private boolean numberDisplay;

    public String getGraph() {
        return graph;
    }

    public void setGraph(String graph) {
        this.graph = graph;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public boolean isNumberDisplay() {
        return numberDisplay;
    }

    public void setNumberDisplay(boolean numberDisplay) {
        this.numberDisplay = numberDisplay;
    }
}
