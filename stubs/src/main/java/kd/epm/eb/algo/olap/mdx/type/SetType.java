/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.mdx.type.SetType: set-valued expression with an element type. */
package kd.epm.eb.algo.olap.mdx.type;

public class SetType implements Type {
    private final Type elementType;

    public SetType(Type elementType) {
        this.elementType = elementType;
    }

    public Type getElementType() {
        return elementType;
    }

    @Override
    public String toString() {
        return "SetType<" + elementType + ">";
    }
}
