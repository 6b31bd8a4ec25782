/*
 * Lets Glide load an image through a caller-supplied OkHttp client: a RelayImage carries URL,
 * client and user id, and the Factory turns it into a fetch cached under user id and URL.
 */
package com.branoro.relay;

import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

import okhttp3.OkHttpClient;

final class RelayImage {
    final String url; final OkHttpClient client; final long uid;
    RelayImage(String u,OkHttpClient c,long id){url=u;client=c;uid=id;}
    /**
     * Equality and hash use only uid and url, never the client, so models for the same user and
     * URL compare equal.
     */
    @Override public boolean equals(Object other){return other instanceof RelayImage&&((RelayImage)other).uid==uid&&((RelayImage)other).url.equals(url);}
    @Override public int hashCode(){return Long.hashCode(uid)*31+url.hashCode();}
    static final class Factory implements ModelLoaderFactory<RelayImage,InputStream>{
        @Override public ModelLoader<RelayImage,InputStream>build(MultiModelLoaderFactory multiFactory){return new ModelLoader<>(){
            @Override public boolean handles(RelayImage m){return true;}
            // Width, height and options are ignored; for uid 7 the key is "7|" plus the URL, so
            // another user's copy is cached separately.
            @Override public LoadData<InputStream>buildLoadData(RelayImage m,int w,int h,Options o){return new LoadData<>(new ObjectKey(m.uid+"|"+m.url),new OkHttpStreamFetcher(m.client,new GlideUrl(m.url)));}};}
        @Override public void teardown(){}
    }
}
