/*
 * Keeps one row per device in the versions content URI, holding manufacturer, product model,
 * version, build time and JSON-encoded update info, on top of BaseDao's query and batch logic. The
 * untyped BaseDao overrides cast Object to ManufacturerVersionEntity and pass it to typed helpers.
 * readEntity and buildContentValues use the same column names, so a stored entity reads back with
 * the same fields. insert and deleteByEntity both match rows on the manufacturer and product_model
 * pair, built with SelectionBuilder.
 */
package com.torneren.V3.provider.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.provider.SelectionBuilder;
import com.torneren.V3.provider.TornerenContract.VersionColumns;
import com.torneren.V3.provider.dao.entity.ManufacturerVersionEntity;
import com.torneren.V3.util.common.CursorUtil;
import com.torneren.V3.util.common.ListFactory;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.util.List;

public class ManufacturerVersionDao extends BaseDao implements
		VersionColumns {

	@Override
	protected String getKeySelection(Object obj) {
		return buildKeySelection((ManufacturerVersionEntity) obj);
	}

	@Override
	protected void mergeEntity(Object self, Object other) {
		mergeEntity((ManufacturerVersionEntity) self, (ManufacturerVersionEntity) other);
	}

	@Override
	protected ContentValues toContentValues(Object obj) {
		return buildContentValues((ManufacturerVersionEntity) obj);
	}

	@Override
	protected Object fromCursor(Cursor cursor) {
		// This is called once per cursor row by the base class, which walks the cursor itself.
		return readEntity(cursor);
	}

	public ManufacturerVersionDao(Context context) {
		// The DAO class object serves as the lock, so every ManufacturerVersionDao instance
		// synchronizes on the same monitor.
		super(context, ManufacturerVersionDao.class);
	}

	/**
	 * 访问的DB路径
	 */
	@Override
	public Uri getUri() {
		return CONTENT_URI;
	}

	/**
	 * 返回字段的集合
	 */
	@Override
	protected String[] getProjection() {
		return PROJECTION;
	}

	/**
	 * 默认的排序方式
	 */
	@Override
	protected String getSortOrder() {
		// Highest _id first, so findAll and query list rows in that order.
		return "_id DESC";
	}

	/**
	 * 写数据，先删除同厂商同型号的旧记录
	 */
	public boolean insert(ManufacturerVersionEntity entity) {
		// insertAll first deletes rows with this same manufacturer and model, then inserts the
		// entity, all in one batch. The old record is therefore replaced, not duplicated. The
		// selection is a complete string, so no selection args are passed.
		SelectionBuilder builder = new SelectionBuilder("manufacturer", entity.getManufacturer());
		builder.and("product_model", entity.getModel());
		List<ManufacturerVersionEntity> list = ListFactory.newArrayList();
		list.add(entity);
		return insertAll(list, builder.toString(), null);
	}

	/**
	 * 查询全部记录
	 */
	public List<ManufacturerVersionEntity> findAll() {
		// A null selection matches every row.
		return query(null, null);
	}

	/**
	 * 按厂商和型号删除
	 * 
	 * @param entity
	 */
	public int deleteByEntity(ManufacturerVersionEntity entity) {
		// Matches on the same manufacturer and model pair that insert uses, so this removes
		// exactly the row that insert would replace.
		SelectionBuilder builder = new SelectionBuilder("manufacturer",
				entity.getManufacturer());
		builder.and("product_model", entity.getModel());
		return delete(builder.toString(), null);
	}

	/**
	 * 从游标读取一条记录
	 * 
	 * @param cursor
	 */
	protected ManufacturerVersionEntity readEntity(Cursor cursor) {
		ManufacturerVersionEntity version = new ManufacturerVersionEntity();
		version.setManufacturer(CursorUtil.getString(cursor, "manufacturer"));
		version.setModel(CursorUtil.getString(cursor, "product_model"));
		version.setVersion(CursorUtil.getString(cursor, "product_version"));
		version.setBuildtime(CursorUtil.getString(cursor, "version_build_time"));
		String updateInfo = CursorUtil.getString(cursor, "update_info");
		try {
			// If parsing throws JSONException, the stack trace is printed and the entity is still
			// returned, just without update info.
			version.setUpdateInfo(JSON.parseObject(updateInfo, UpdateInfoEntity.UpdateInfo.class));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 创建可写入表格的contentValues
	 * 
	 * @param version
	 */
	protected ContentValues buildContentValues(ManufacturerVersionEntity version) {
		ContentValues values = new ContentValues();
		values.put("manufacturer", version.getManufacturer());
		values.put("product_model", version.getModel());
		values.put("product_version", version.getVersion());
		values.put("version_build_time", version.getBuildtime());
		// The update info is stored as a JSON string and read back with JSON.parseObject in
		// readEntity.
		values.put("update_info", JSON.toJSONString(version.getUpdateInfo()));
		return values;
	}

	/**
	 * 关键数据的key
	 * 
	 * @param entity
	 */
	protected String buildKeySelection(ManufacturerVersionEntity entity) {
		return null;
	}

	/**
	 * 数据的覆盖
	 * 
	 * @param to
	 * @param with
	 */
	protected void mergeEntity(ManufacturerVersionEntity to, ManufacturerVersionEntity with) {
	}
}
