/*
 * Holds one page of a list: lsData is a slice of a source list, and total is that source's full
 * size. Every constructor goes through init, which slices count elements from idxStart using
 * XSeq.slice.
 */
package org.fenvelio.xcommon.entity;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.struct.XSeq;

public final class XLs <V> extends XObject {

  // ======== 字段.总数 ========

  /** 总数 **/
  @Getter
  @Setter
  Integer total;

  // ======== 字段.数据 ========

  /** 数据 **/
  @Getter
  @Setter
  List<V> lsData;

  // ======== 常量 ========

  /** 常量.空列表 **/
  public final static XLs<?> EMPTY = new XLs<>();

  // ======== 构造: 设置list空实参 ========
  public XLs() {
    init(new ArrayList<V>());
  }
  
  // ======== 构造: 传值 ========
  public XLs(@NonNull V data) {
    init(XSeq.newArrayList(data));
  }  
  
  // ======== 构造: 传list ========
  public XLs(@NonNull List<V> lsData) {
    init(lsData);
  }
  
  // ======== 构造: 外部list分段 ========
  public XLs(
      @NonNull XLs<V> xLs,
      @NonNull Integer idxStart,
      @NonNull Integer count) {
    // Slices the other XLs's lsData, so total becomes that list's size, not the other XLs's total
    // field.
    init(xLs.getLsData(), idxStart, count);    
  }
  
  // ======== 构造: 外部list分段 ========
  public XLs(
      @NonNull List<V> lsData,
      @NonNull Integer idxStart,
      @NonNull Integer count) {
    init(lsData, idxStart, count);    
  }
  
  // ======= 工具: 传list =======
  void init(@NonNull List<V> lsData) {
    // Whole-list form: the slice covers 0 to size, so total equals the lsData size.
    init(
        lsData, 0, lsData.size()
    );
  }
  
  // ======= 工具: 外部list分段 =======
  void init(
      @NonNull List<V> lsData, 
      @NonNull Integer idxStart,
      @NonNull Integer count) {
    this.lsData = XSeq.slice(lsData, idxStart, idxStart + count);       
    // Total comes from the source list, not the slice. For example, a 50-element list sliced at 10
    // for 5 keeps 5 items with total 50.
    this.total = lsData.size();
  }
  
}
