/* Stand-in for the MDX engine evaluator of kd.epm.eb.algo.olap.impl: one member per cube dimension as the context. */
package kd.epm.eb.algo.olap.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.SchemaReader;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public class EvaluatorImpl implements Evaluator {
    private final CubeImpl cube;
    private final Map<Dimension, Member> context;

    /** an evaluator whose context is the first root member of every cube dimension */
    public EvaluatorImpl(CubeImpl cube) {
        this.cube = cube;
        this.context = new LinkedHashMap<>();
        for (DimensionImpl dim : cube.getCubeDimensions()) {
            MemberImpl m = dim.getDefaultMember();
            context.put(dim, m == null ? dim.getDefaultHierarchy().getNotCalcNullMember() : m);
        }
    }

    private EvaluatorImpl(CubeImpl cube, Map<Dimension, Member> context) {
        this.cube = cube;
        this.context = new LinkedHashMap<>(context);
    }

    @Override
    public SchemaReader getSchemaReader() {
        return cube.getSchemaReader();
    }

    @Override
    public Evaluator push() {
        return new EvaluatorImpl(cube, context);
    }

    @Override
    public Evaluator push(Member member) {
        Evaluator e = push();
        e.setContext(member);
        return e;
    }

    @Override
    public void setContext(Member member) {
        if (member != null) {
            context.put(member.getDimension(), member);
        }
    }

    @Override
    public Member getContext(Dimension dimension) {
        Member m = context.get(dimension);
        return m != null ? m : dimension.getDefaultHierarchy().getNotCalcNullMember();
    }

    @Override
    public Object evaluateCurrent() {
        return cube.evaluate(context);
    }

    public Member[] getCurrentMembers() {
        return context.values().toArray(new Member[0]);
    }
}
