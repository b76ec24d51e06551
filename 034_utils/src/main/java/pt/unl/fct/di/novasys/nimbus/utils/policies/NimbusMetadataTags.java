/*
 * Defines metadata tags that each pair a category (storage, propagation or query) with a generic
 * tag kind, and nests enums for those two axes. Each of the three enums carries its own serializer
 * that writes the constant name and restores it with valueOf. Only the outer name travels for a
 * NimbusMetadataTags value, so its category and generic tag are recovered from the constant
 * declaration on the receiving side.
 */
package pt.unl.fct.di.novasys.nimbus.utils.policies;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum NimbusMetadataTags {

    EXPIRE_ENTRIES(MetadataTagsCategories.STORAGE,GenericMetadataTags.TIMED),
    MAX_ENTRIES(MetadataTagsCategories.STORAGE, GenericMetadataTags.LIMIT),
    POSITION(MetadataTagsCategories.PROPAGATION,GenericMetadataTags.LOCATION),
    PRIORITY(MetadataTagsCategories.PROPAGATION,GenericMetadataTags.PREFERENCE),
    /**
     * STALE_ENTRIES shares TIMED with EXPIRE_ENTRIES, and SPATIAL_ENTRIES shares LOCATION with
     * POSITION, so a generic tag alone does not identify a constant; the category is what tells
     * them apart.
     */
    STALE_ENTRIES(MetadataTagsCategories.QUERY,GenericMetadataTags.TIMED),
    SPATIAL_ENTRIES(MetadataTagsCategories.QUERY,GenericMetadataTags.LOCATION);

    public enum MetadataTagsCategories {
        STORAGE,PROPAGATION,QUERY;

        public static ISerializer<MetadataTagsCategories> serializer = new ISerializer<MetadataTagsCategories>() {
            @Override
            public void serialize(MetadataTagsCategories policy, ByteBuf out) throws IOException {
                Utils.encodeUTF8(policy.toString(), out);
            }

            @Override
            public MetadataTagsCategories deserialize(ByteBuf in) throws IOException {
                return MetadataTagsCategories.valueOf(Utils.decodeUTF8(in));
            }
        };
    }
    public enum GenericMetadataTags {
        TIMED,LIMIT,LOCATION,PREFERENCE;

        public static ISerializer<GenericMetadataTags> serializer = new ISerializer<GenericMetadataTags>() {
            @Override
            public void serialize(GenericMetadataTags policy, ByteBuf out) throws IOException {
                Utils.encodeUTF8(policy.toString(), out);
            }

            @Override
            public GenericMetadataTags deserialize(ByteBuf in) throws IOException {
                return GenericMetadataTags.valueOf(Utils.decodeUTF8(in));
            }
        };
    }
    /**
     * Set once per constant by the constructor below and never reassigned within this enum.
     */
    private MetadataTagsCategories category;
    private GenericMetadataTags tag;
    NimbusMetadataTags(MetadataTagsCategories category, GenericMetadataTags tag){
        this.category =category;
        this.tag  = tag;

    }

    public MetadataTagsCategories getTagCategory() {
        return category;
    }

    public GenericMetadataTags getTag() {
        return tag;
    }

    public static ISerializer<NimbusMetadataTags> serializer = new ISerializer<NimbusMetadataTags>() {
        @Override
        public void serialize(NimbusMetadataTags policy, ByteBuf out) throws IOException {
            // Writes only the outer name, e.g. PRIORITY, not the PROPAGATION and PREFERENCE pair
            // it carries.
            Utils.encodeUTF8(policy.toString(), out);
        }

        @Override
        public NimbusMetadataTags deserialize(ByteBuf in) throws IOException {
            return NimbusMetadataTags.valueOf(Utils.decodeUTF8(in));
        }
    };
}
