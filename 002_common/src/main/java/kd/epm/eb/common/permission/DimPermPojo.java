/*
 * Describes one dimension permission entry: whether it targets a single member or a dimension, its
 * number, and five nullable flags for read, write, give, include and manager. It is built either
 * by the public all-argument constructor or by the fluent Builder, whose build copies each field
 * across.
 */
package kd.epm.eb.common.permission;

import java.io.Serializable;

public class DimPermPojo implements Serializable {
    private static final long serialVersionUID = -1130719135170211687L;

    /**
     * 是否为成员维度
     * true 单个维度成员
     * false 多个维度成员，包含层次
     */
    private boolean isMember;

    /**
     * 成员维度 对象成员
     * 非成员维度 维度编码
     */
    private String number;

    /**
     * The five flags are Boolean wrappers, so null is a separate state from false and callers must
     * check for it before unboxing.
     */
    private Boolean read;

    private Boolean write;

    private Boolean give;

    private Boolean include;

    private Boolean manager;

    public DimPermPojo(boolean isMember, String number, Boolean read, Boolean write, Boolean give, Boolean include, Boolean manager) {
        this.isMember = isMember;
        this.number = number;
        this.read = read;
        this.write = write;
        this.give = give;
        this.include = include;
        this.manager = manager;
    }

    /**
     * Used only by Builder.build; fields never set on the builder arrive as false for isMember and
     * null for each flag.
     */
    private DimPermPojo(Builder builder) {
        isMember = builder.isMember;
        number = builder.number;
        read = builder.read;
        write = builder.write;
        give = builder.give;
        include = builder.include;
        manager = builder.manager;
    }

    public boolean isMember() {
        return isMember;
    }

    public void setMember(boolean member) {
        isMember = member;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public Boolean getWrite() {
        return write;
    }

    public void setWrite(Boolean write) {
        this.write = write;
    }

    public Boolean getGive() {
        return give;
    }

    public void setGive(Boolean give) {
        this.give = give;
    }

    public Boolean getInclude() {
        return include;
    }

    public void setInclude(Boolean include) {
        this.include = include;
    }

    public Boolean getManager() {
        return manager;
    }

    public void setManager(Boolean manager) {
        this.manager = manager;
    }


    /**
     * Each setter returns the same builder so calls can be chained; build does not reset it, so
     * reusing one builder carries earlier values into the next instance.
     */
    public final static class Builder {
        private boolean isMember;
        private String number;
        private Boolean read;
        private Boolean write;
        private Boolean give;
        private Boolean include;
        private Boolean manager;

        private Builder() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder setIsMember(boolean isMember) {
            this.isMember = isMember;
            return this;
        }

        public Builder setNumber(String number) {
            this.number = number;
            return this;
        }

        public Builder setRead(Boolean read) {
            this.read = read;
            return this;
        }

        public Builder setWrite(Boolean write) {
            this.write = write;
            return this;
        }

        public Builder setGive(Boolean give) {
            this.give = give;
            return this;
        }

        public Builder setInclude(Boolean include) {
            this.include = include;
            return this;
        }

        public Builder setManager(Boolean manager) {
            this.manager = manager;
            return this;
        }

        public DimPermPojo build() {
            return new DimPermPojo(this);
        }
    }
}
